/*
 * Benchmarks two ways of storing and reloading generated accounting event data and reports the
 * timings as text. The first way serializes to JSON, LZ4-compresses, Base64-encodes, puts the
 * result in a distributed cache, reads it back and restores it. The second batch-inserts the same
 * data into header and line tables and reads it back with a join. getEventDtos builds the data
 * with sequence-allocated ids, generateInsertParams flattens it into batch rows, and generateData
 * regroups the joined rows into header objects. testFastVSJackson separately times fastjson
 * against Jackson on serialize and parse.
 */
package kd.fi.v2.fah.formplugin.devtools.util;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.sequence.SequenceReader;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.cache.common.SimpleDataDistributeCacheService;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.formplugin.devtools.pojo.FahEventDto;
import kd.fi.v2.fah.formplugin.devtools.pojo.FahEventLineDto;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

/**
 * 性能测试辅助类
 */
public class PerformanceUtil {

    /**
     * Shared cache for all calls; each run stores under a key built from its task number, so runs
     * with different numbers use separate entries.
     */
    private static final SimpleDataDistributeCacheService cache = SimpleDataDistributeCacheService.getInstance();

    /**
     * Picks the fastest LZ4 implementation available once; a compressor or decompressor is taken
     * from it inside each call.
     */
    private static final LZ4Factory factory = LZ4Factory.fastestInstance();

    /**
     * Runs the cache path and then the database path on the same generated data and returns a
     * report with each phase in seconds. Only the query plus rebuild counts as database time;
     * inserting and deleting are not timed.
     */
    public static String testDBvsRedis(Integer taskNo, Integer headSize, Integer lineSize) throws Exception {

        String headSql = "INSERT INTO t_fah_event_header (fid, fnumber, forgid, fsrc_systype, fsrc_sysid, fsrc_billtype, fsrc_billno, fsrc_billid, fsourceentry, fsourceentryid, fevtclassid, fevttypeid, fbizdate, fbookeddate, fruleid, fruleversion, fdispatchid, fdispatchversion, fevtlinecnt, fcreatestage, fcreatestatus, fneedacct, fbizdatastatus, fispreview, frelateid, freversestatus, fcreatetime, fmodifytime, fcreatorid, fmodifierid, frequestid, fpartitiongrpcode) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String lineSql = "INSERT INTO t_fah_event_line (fid, fentryid, fseq, flinetypeid, fsourceentry, fsrcbillentryid, fsrclineruleid, famount, fcurrencyid, fbizlinestatus, fdimgrpvalid) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        List<FahEventDto> data1 = getEventDtos(headSize, lineSize);

        // The serialize phase covers JSON conversion, compression and Base64 encoding together.
        long startTime = new Date().getTime();
        PairTuple<byte[], Integer> pair = compressData(data1);
        String cacheStr = Base64.getEncoder().encodeToString((byte[]) pair.getKey());
        long endTime = new Date().getTime();
        // Milliseconds become seconds, e.g. 1250 ms gives 1.25.
        double serializeTime = (endTime - startTime) / 1000.0;

        startTime = new Date().getTime();
        // For taskNo 3 the key is "testDBvsRedis3".
        cache.put("testDBvsRedis" + taskNo, cacheStr);
        endTime = new Date().getTime();
        double redisPutTime = (endTime - startTime) / 1000.0;

        startTime = new Date().getTime();
        String cachedData = (String) cache.get("testDBvsRedis" + taskNo);
        endTime = new Date().getTime();
        double redisGetTime = (endTime - startTime) / 1000.0;

        startTime = new Date().getTime();
        // The original byte length comes from the in-memory pair, not the cache, so this step
        // depends on the compress call above. The restored list is discarded; only the time is
        // kept.
        decompressData(cachedData, pair.getValue());
        endTime = new Date().getTime();
        double deserialTime = (endTime - startTime) / 1000.0;

        // Inserts, query and deletes share one new transaction. On failure it is marked for
        // rollback and the exception is rethrown; on success the rows are deleted explicitly
        // before the transaction ends.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Both batches reuse the generated ids, so the IN list below matches exactly the
                // inserted headers.
                PairTuple<List<Object[]>, List<Object[]>> params = generateInsertParams(data1);
                DB.executeBatch(FAHCommonConstant.AI, headSql, params.getKey());
                DB.executeBatch(FAHCommonConstant.AI, lineSql, params.getValue());

                SqlBuilder querySql = new SqlBuilder();
                List<Object> headPKS = data1.stream().map(o -> o.getFid()).collect(Collectors.toList());
                querySql.appendIn(
                        "select * from t_fah_event_header t1 join t_fah_event_line t2 on t1.fid = t2.fid where t1.fid ",
                        headPKS);
                // Ordering by header id and then line sequence is required: generateData starts a
                // new header only when the id changes between consecutive rows.
                querySql.append(" order by t1.fid, t2.fseq");

                startTime = new Date().getTime();
                DataSet dataSet = DB.queryDataSet("testDBvsRedis", FAHCommonConstant.AI, querySql);

                // The rebuilt list is discarded. Rebuilding it keeps this phase comparable to
                // deserialization on the cache side.
                generateData(dataSet, headSize, lineSize);
                dataSet.close();
                endTime = new Date().getTime();
                double dbTime = (endTime - startTime) / 1000.0;

                SqlBuilder deleteSql1 = new SqlBuilder();
                deleteSql1.appendIn("delete from t_fah_event_header where fid ", headPKS);
                SqlBuilder deleteSql2 = new SqlBuilder();
                deleteSql2.appendIn("delete from t_fah_event_line where fid ", headPKS);
                DB.execute(FAHCommonConstant.AI, deleteSql1);
                DB.execute(FAHCommonConstant.AI, deleteSql2);

                // Sum of the four cache-side phases.
                double wholeTime = serializeTime + redisPutTime + redisGetTime + deserialTime;
                // The ratio is a percentage, e.g. cache 0.2 s against database 0.8 s gives 25.0. A
                // database time of 0 yields Infinity, or NaN if the cache total is also 0.
                return "taskNo:" + taskNo + " redis: seailize time:" + serializeTime + " put time:" + redisPutTime
                        + " get time：:" + redisGetTime + " deserialize time:" + deserialTime
                        + " full time:" + wholeTime + "\r\n" + "DB query time：" + dbTime + "s\r\n" + "time ratio:"
                        + (wholeTime / dbTime * 100);

            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Returns the full worst-case buffer and the uncompressed length. The compressed size returned
     * by compress is not kept. The fast decompressor needs only the uncompressed length, so it
     * stops once it has produced that many bytes and never reads the trailing buffer bytes.
     */
    private static PairTuple<byte[], Integer> compressData(List<FahEventDto> list) throws Exception {
        String str = JSON.toJSONString(list);
        byte[] data = str.getBytes("UTF-8");
        int decompressedLength = data.length;
        LZ4Compressor compressor = factory.fastCompressor();

        int maxCompressedLength = compressor.maxCompressedLength(decompressedLength);
        byte[] compressed = new byte[maxCompressedLength];
        compressor.compress(data, 0, decompressedLength, compressed, 0, maxCompressedLength);
        return new PairTuple<>(compressed, decompressedLength);
    }

    /**
     * The buffer is sized to exactly the original length, as the fast decompressor requires.
     * Because only List.class is given to the parser, the elements are not converted to
     * FahEventDto.
     */
    private static List<FahEventDto> decompressData(String cacheStr, Integer decompressedLength) throws Exception {
        byte[] compressed = Base64.getDecoder().decode(cacheStr);
        LZ4FastDecompressor decompressor = factory.fastDecompressor();
        byte[] restored = new byte[decompressedLength];
        decompressor.decompress(compressed, 0, restored, 0, decompressedLength);

        return JSON.parseObject(new String(restored, "UTF-8"), List.class);
    }

    /**
     * Builds size headers, each with lineSize lines. It reserves size header ids and size*lineSize
     * line ids from the sequences in one call each.
     */
    public static List<FahEventDto> getEventDtos(int size, int lineSize) {
        SequenceReader sReader = new SequenceReader(FAHCommonConstant.AI);
        Long[] ids = sReader.getSequences(new Long[size], "t_fah_event", size);
        Long[] entryids = sReader.getSequences(new Long[size * lineSize], "t_fah_event_line",
                size * lineSize);

        List<FahEventDto> list = new ArrayList<FahEventDto>(size);
        for (int i = 0; i < size; i++) {
            // Fields not set here keep the values from getInitData.
            FahEventDto dto = FahEventDto.getInitData();
            dto.setFid(ids[i]);
            dto.setFnumber(ObjectConverterFactory.getString(ids[i]));
            List<FahEventLineDto> lines = new ArrayList<FahEventLineDto>(lineSize);
            for (int j = 0; j < lineSize; j++) {
                FahEventLineDto lineDto = FahEventLineDto.getInitData();
                lineDto.setFid(ids[i]);
                lineDto.setFentryid(entryids[i * lineSize + j]);
                // Sequence numbers start at 1 within each header.
                lineDto.setFseq(j + 1);
                lines.add(lineDto);
            }
            dto.setLines(lines);
            list.add(dto);
        }
        return list;
    }

    /**
     * Flattens headers and lines into positional parameter arrays for the two batch inserts.
     * Reading the first element makes an empty list throw IndexOutOfBoundsException. The line list
     * capacity is only the first header's line count; the list grows as needed.
     */
    public static PairTuple<List<Object[]>, List<Object[]>> generateInsertParams(List<FahEventDto> data) {

        List<Object[]> headParams = new ArrayList<>(data.size());
        List<Object[]> lineParams = new ArrayList<>(data.get(0).getLines().size());
        for (FahEventDto head : data) {
            // The 32 values must keep the column order of the header INSERT statement.
            Object[] headParam = new Object[]{
                    head.getFid(), head.getFnumber(), head.getForgid(), head.getFsrc_systype(), head.getFsrc_sysid(),
                    head.getFsrc_billtype(), head.getFsrc_billno(), head.getFsrc_billid(), head.getFsourceentry(),
                    head.getFsourceentryid(), head.getFevtclassid(), head.getFevttypeid(), head.getFbizdate(),
                    head.getFbookeddate(), head.getFruleid(), head.getFruleversion(), head.getFdispatchid(),
                    head.getFdispatchversion(), head.getFevtlinecnt(), head.getFcreatestage(),
                    head.getFcreatestatus(), head.getFneedacct(), head.getFbizdatastatus(), head.getFispreview(),
                    head.getFrelateid(), head.getFreversestatus(), head.getFcreatetime(), head.getFmodifytime(),
                    head.getFcreatorid(), head.getFmodifierid(), head.getFrequestid(), head.getFpartitiongrpcode()
            };
            headParams.add(headParam);

            for (FahEventLineDto line : head.getLines()) {
                // The 11 values must keep the column order of the line INSERT statement.
                Object[] lineParam = new Object[]{
                        line.getFid(), line.getFentryid(), line.getFseq(), line.getFlinetypeid(), line.getFsourceentry(),
                        line.getFsrcbillentryid(), line.getFsrclineruleid(), line.getFamount(),
                        line.getFcurrencyid(), line.getFbizlinestatus(), line.getFdimgrpvalid()};
                lineParams.add(lineParam);
            }

        }
        return new PairTuple<>(headParams, lineParams);
    }

    /**
     * Regroups joined rows, sorted by header id, into one header per id with its lines. A fid of 0
     * means no header has been started yet, so a real id of 0 would not be grouped correctly. An
     * empty result set returns an empty list.
     */
    private static List<FahEventDto> generateData(DataSet dataSet, Integer headSize, Integer lineSize) {
        List<FahEventDto> result = new ArrayList<FahEventDto>(headSize);
        long fid = 0;
        FahEventDto dto = new FahEventDto(lineSize);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // 结果按fid排序，fid变化时开始新的单头
            if (fid != row.getLong("fid")) {
                // Adds the finished header only once one has been started, which skips the
                // placeholder created before the loop.
                if (fid != 0) {
                    result.add(dto);
                }
                dto = new FahEventDto(lineSize);
                fid = row.getLong("fid");
                dto.setFid(fid);
                dto.setFnumber(row.getString("fnumber"));
                dto.setForgid(row.getLong("forgid"));
                dto.setFsrc_systype(row.getLong("fsrc_systype"));
                dto.setFsrc_sysid(row.getLong("fsrc_sysid"));
                dto.setFsrc_billtype(row.getString("fsrc_billtype"));
                dto.setFsrc_billno(row.getString("fsrc_billno"));
                dto.setFsrc_billid(row.getLong("fsrc_billid"));
                dto.setFsourceentry(row.getString("fsourceentry"));
                dto.setFsourceentryid(row.getLong("fsourceentryid"));
                dto.setFevtclassid(row.getLong("fevtclassid"));
                dto.setFevttypeid(row.getLong("fevttypeid"));
                dto.setFbizdate(row.getDate("fbizdate"));
                dto.setFbookeddate(row.getDate("fbookeddate"));
                dto.setFruleid(row.getLong("fruleid"));
                dto.setFruleversion(row.getInteger("fruleversion"));
                dto.setFdispatchid(row.getLong("fdispatchid"));
                dto.setFdispatchversion(row.getInteger("fdispatchversion"));
                dto.setFevtlinecnt(row.getInteger("fevtlinecnt"));
                dto.setFcreatestage(row.getString("fcreatestage"));
                dto.setFcreatestatus(row.getString("fcreatestatus"));
                dto.setFneedacct(row.getString("fneedacct"));
                dto.setFbizdatastatus(row.getString("fbizdatastatus"));
                dto.setFispreview(row.getString("fispreview"));
                dto.setFrelateid(row.getLong("frelateid"));
                dto.setFreversestatus(row.getString("freversestatus"));
                dto.setFcreatetime(row.getDate("fcreatetime"));
                dto.setFmodifytime(row.getDate("fmodifytime"));
                dto.setFcreatorid(row.getLong("fcreatorid"));
                dto.setFmodifierid(row.getLong("fmodifierid"));
                dto.setFrequestid(row.getLong("frequestid"));
                dto.setFpartitiongrpcode(row.getInteger("fpartitiongrpcode"));
            }
            // Each row is one line, added to whichever header is current.
            FahEventLineDto line = new FahEventLineDto();
            line.setFid(row.getLong("fid"));
            line.setFentryid(row.getLong("fentryid"));
            line.setFseq(row.getInteger("fseq"));
            line.setFlinetypeid(row.getLong("flinetypeid"));
            line.setFsourceentry(row.getString("fsourceentry"));
            line.setFsrcbillentryid(row.getLong("fsrcbillentryid"));
            line.setFsrclineruleid(row.getLong("fsrclineruleid"));
            line.setFamount(row.getBigDecimal("famount"));
            line.setFcurrencyid(row.getLong("fcurrencyid"));
            line.setFbizlinestatus(row.getString("fbizlinestatus"));
            line.setFdimgrpvalid(row.getLong("fdimgrpvalid"));
            dto.addLine(line);
        }
        // The last header is never followed by an id change, so it is added here.
        if (fid != 0) {
            result.add(dto);
        }
        return result;
    }

    /**
     * A single mapper with default settings, shared by all calls.
     */
    static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Times serialization and then parsing of the given list with the chosen library and returns
     * the two times and their sum in seconds.
     */
    public static String testFastVSJackson(Integer taskNo, List<FahEventDto> data, boolean isFastJson) throws JsonProcessingException {
        long startTime = new Date().getTime();
        String jsonString = null;
        if (isFastJson) {
            jsonString = JSON.toJSONString(data);
        } else {
            jsonString = objectMapper.writeValueAsString(data);
        }
        long endTime = new Date().getTime();
        double serializeTime = (endTime - startTime) / 1000.0;

        startTime = new Date().getTime();
        // Both libraries parse into a plain List without a target element type, so neither builds
        // DTOs; the parsed result is discarded.
        if (isFastJson) {
            List list = JSON.parseObject(jsonString, List.class);
        } else {
            List list = objectMapper.readValue(jsonString, List.class);
        }
        endTime = new Date().getTime();
        double parseTime = (endTime - startTime) / 1000.0;


        // Total seconds, e.g. 0.12 serialize plus 0.08 parse gives 0.2.
        double wholeTime = serializeTime + parseTime;
        return "taskNo:" + taskNo + " redis: seailize time:" + serializeTime + " parse time:" + parseTime + " wholeTime:"
                + wholeTime;
    }
}
