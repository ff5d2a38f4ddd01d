/*
 * Serializable header record whose fields all start as null, plus a list of FahEventLineDto lines
 * that it holds by reference. Instances are filled either through the paired accessors or by
 * getInitData, which returns a new object with fixed sample values. The task classes hand lists of
 * these objects to PerformanceUtil for timing runs. The lines list exists only when the sized
 * constructor or setLines supplies it, so addLine depends on one of those being called first.
 */
package kd.fi.v2.fah.formplugin.devtools.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FahEventDto implements Serializable {

	 /**
	  * Fields are package-private and use wrapper types, so any field not assigned stays null
	  * rather than zero. Classes in the same package can set them directly without the setters, as
	  * getInitData does.
	  */
	 Long	fid;
	 String	fnumber;
	 Long	forgid;
	 Long	fsrc_systype;
	 Long	fsrc_sysid;
	 String	fsrc_billtype;
	 String	fsrc_billno;
	 Long	fsrc_billid;
	 String	fsourceentry;
	 Long	fsourceentryid;
	 Long	fevtclassid;
	 Long	fevttypeid;
	 Date	fbizdate;
	 Date	fbookeddate;
	 Long	fruleid;
	 Integer	fruleversion;
	 Long	fdispatchid;
	 Integer	fdispatchversion;
	 Integer	fevtlinecnt;
	 String	fcreatestage;
	 String	fcreatestatus;
	 String	fneedacct;
	 String	fbizdatastatus;
	 String	fispreview;
	 Long	frelateid;
	 String	freversestatus;
	 Date	fcreatetime;
	 Date	fmodifytime;
	 Long	fcreatorid;
	 Long	fmodifierid;
	 Long	frequestid;
	 Integer	fpartitiongrpcode;
	 /**
	  * Null after the no-arg constructor and after getInitData; only the sized constructor or
	  * setLines gives it a value.
	  */
	 List<FahEventLineDto> lines;



	/**
	 * lineSize is only the initial capacity of an empty ArrayList, not a count of lines. The list
	 * starts with size 0 and grows past lineSize as lines are added, and a negative value makes
	 * ArrayList throw IllegalArgumentException.
	 */
	public FahEventDto(int lineSize) {
		this.lines=new ArrayList<>(lineSize);
	}

	/**
	 * Leaves every field null, including lines, so calling addLine on this object throws
	 * NullPointerException unless setLines is called first.
	 */
	public FahEventDto() {

	}

	/**
	 * Each call builds a new instance through the no-arg constructor, so callers can change the
	 * result without affecting later calls. fid and fnumber are never assigned and stay null, and
	 * lines stays null as well.
	 */
	public static FahEventDto getInitData(){
		FahEventDto dto=new FahEventDto();

		dto.forgid=51L;
		dto.fsrc_systype=1L;
		dto.fsrc_sysid=1001L;
		dto.fsrc_billtype="fah_e_lwy_evt_0129";
		dto.fsrc_billno="lwy_evt_0129#240529191553#1004984";
		dto.fsrc_billid=1961102245118757891L;
		dto.fsourceentry="fah_e_lwy_evt_0129";
		dto.fsourceentryid=1961102245118757891L;
		dto.fevtclassid=1721770202149970944L;
		dto.fevttypeid=1721770511974818816L;
		// Each date field gets its own new Date taken at the moment of assignment, so fbizdate,
		// fbookeddate, fcreatetime and fmodifytime can differ slightly.
		dto.fbizdate= new Date();
		dto.fbookeddate= new Date();
		dto.fruleid=1896466429109211136L;
		dto.fruleversion=0;
		dto.fdispatchid=1896481430607891456L;
		dto.fdispatchversion=0;
		// Set to 14 while the lines list is still null, so nothing keeps this count equal to the
		// number of lines added later.
		dto.fevtlinecnt=14;

		dto.fcreatestage="3";
		dto.fcreatestatus="2";
		dto.fneedacct="1";
		dto.fbizdatastatus="2";
		dto.fispreview="0";
		dto.frelateid=0L;
		dto.freversestatus="0";
		dto.fcreatetime=new Date();
		dto.fmodifytime=new Date();
		dto.fcreatorid=1634811461358333952L;
		dto.fmodifierid=1634811461358333952L;
		dto.frequestid=1964462838580137984L;
		dto.fpartitiongrpcode=1;
		return dto;
	}

	public Long getFid() {
		return fid;
	}

	public void setFid(Long fid) {
		this.fid = fid;
	}

	public String getFnumber() {
		return fnumber;
	}

	public void setFnumber(String fnumber) {
		this.fnumber = fnumber;
	}

	public Long getForgid() {
		return forgid;
	}

	public void setForgid(Long forgid) {
		this.forgid = forgid;
	}

	public Long getFsrc_systype() {
		return fsrc_systype;
	}

	public void setFsrc_systype(Long fsrc_systype) {
		this.fsrc_systype = fsrc_systype;
	}

	public Long getFsrc_sysid() {
		return fsrc_sysid;
	}

	public void setFsrc_sysid(Long fsrc_sysid) {
		this.fsrc_sysid = fsrc_sysid;
	}

	public String getFsrc_billtype() {
		return fsrc_billtype;
	}

	public void setFsrc_billtype(String fsrc_billtype) {
		this.fsrc_billtype = fsrc_billtype;
	}

	public String getFsrc_billno() {
		return fsrc_billno;
	}

	public void setFsrc_billno(String fsrc_billno) {
		this.fsrc_billno = fsrc_billno;
	}

	public Long getFsrc_billid() {
		return fsrc_billid;
	}

	public void setFsrc_billid(Long fsrc_billid) {
		this.fsrc_billid = fsrc_billid;
	}

	public String getFsourceentry() {
		return fsourceentry;
	}

	public void setFsourceentry(String fsourceentry) {
		this.fsourceentry = fsourceentry;
	}

	public Long getFsourceentryid() {
		return fsourceentryid;
	}

	public void setFsourceentryid(Long fsourceentryid) {
		this.fsourceentryid = fsourceentryid;
	}

	public Long getFevtclassid() {
		return fevtclassid;
	}

	public void setFevtclassid(Long fevtclassid) {
		this.fevtclassid = fevtclassid;
	}

	public Long getFevttypeid() {
		return fevttypeid;
	}

	public void setFevttypeid(Long fevttypeid) {
		this.fevttypeid = fevttypeid;
	}

	public Date getFbizdate() {
		return fbizdate;
	}

	public void setFbizdate(Date fbizdate) {
		this.fbizdate = fbizdate;
	}

	public Date getFbookeddate() {
		return fbookeddate;
	}

	public void setFbookeddate(Date fbookeddate) {
		this.fbookeddate = fbookeddate;
	}

	public Long getFruleid() {
		return fruleid;
	}

	public void setFruleid(Long fruleid) {
		this.fruleid = fruleid;
	}

	public Integer getFruleversion() {
		return fruleversion;
	}

	public void setFruleversion(Integer fruleversion) {
		this.fruleversion = fruleversion;
	}

	public Long getFdispatchid() {
		return fdispatchid;
	}

	public void setFdispatchid(Long fdispatchid) {
		this.fdispatchid = fdispatchid;
	}

	public Integer getFdispatchversion() {
		return fdispatchversion;
	}

	public void setFdispatchversion(Integer fdispatchversion) {
		this.fdispatchversion = fdispatchversion;
	}

	public Integer getFevtlinecnt() {
		return fevtlinecnt;
	}

	public void setFevtlinecnt(Integer fevtlinecnt) {
		this.fevtlinecnt = fevtlinecnt;
	}

	public String getFcreatestage() {
		return fcreatestage;
	}

	public void setFcreatestage(String fcreatestage) {
		this.fcreatestage = fcreatestage;
	}

	public String getFcreatestatus() {
		return fcreatestatus;
	}

	public void setFcreatestatus(String fcreatestatus) {
		this.fcreatestatus = fcreatestatus;
	}

	public String getFneedacct() {
		return fneedacct;
	}

	public void setFneedacct(String fneedacct) {
		this.fneedacct = fneedacct;
	}

	public String getFbizdatastatus() {
		return fbizdatastatus;
	}

	public void setFbizdatastatus(String fbizdatastatus) {
		this.fbizdatastatus = fbizdatastatus;
	}

	public String getFispreview() {
		return fispreview;
	}

	public void setFispreview(String fispreview) {
		this.fispreview = fispreview;
	}

	public Long getFrelateid() {
		return frelateid;
	}

	public void setFrelateid(Long frelateid) {
		this.frelateid = frelateid;
	}

	public String getFreversestatus() {
		return freversestatus;
	}

	public void setFreversestatus(String freversestatus) {
		this.freversestatus = freversestatus;
	}

	public Date getFcreatetime() {
		return fcreatetime;
	}

	public void setFcreatetime(Date fcreatetime) {
		this.fcreatetime = fcreatetime;
	}

	public Date getFmodifytime() {
		return fmodifytime;
	}

	public void setFmodifytime(Date fmodifytime) {
		this.fmodifytime = fmodifytime;
	}

	public Long getFcreatorid() {
		return fcreatorid;
	}

	public void setFcreatorid(Long fcreatorid) {
		this.fcreatorid = fcreatorid;
	}

	public Long getFmodifierid() {
		return fmodifierid;
	}

	public void setFmodifierid(Long fmodifierid) {
		this.fmodifierid = fmodifierid;
	}

	public Long getFrequestid() {
		return frequestid;
	}

	public void setFrequestid(Long frequestid) {
		this.frequestid = frequestid;
	}

	public Integer getFpartitiongrpcode() {
		return fpartitiongrpcode;
	}

	public void setFpartitiongrpcode(Integer fpartitiongrpcode) {
		this.fpartitiongrpcode = fpartitiongrpcode;
	}

	/**
	 * Returns the stored list itself, so changes made through the result show up in this object;
	 * returns null when no list was set.
	 */
	public List<FahEventLineDto> getLines() {
		return lines;
	}

	/**
	 * Keeps a reference to the given list instead of copying it, so the caller's later changes to
	 * that list are visible here. Passing null makes addLine throw again.
	 */
	public void setLines(List<FahEventLineDto> lines) {
		this.lines = lines;
	}

	/**
	 * Appends through getLines, so it throws NullPointerException when lines is null. fevtlinecnt
	 * is not updated.
	 */
	public void addLine(FahEventLineDto line){
		this.getLines().add(line);
	}
}
