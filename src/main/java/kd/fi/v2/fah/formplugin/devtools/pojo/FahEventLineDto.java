/*
 * Serializable record for one line of an event, with fields that start as null and plain
 * accessors. getInitData returns a new instance filled with fixed sample values, which can be
 * added to a FahEventDto through addLine.
 */
package kd.fi.v2.fah.formplugin.devtools.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

public class FahEventLineDto implements Serializable {
	/**
	 * Fields are package-private wrappers, so unset values read as null and same-package code can
	 * assign them directly.
	 */
	Long	fid;
	Long	fentryid;
	Integer	fseq;
	Long	flinetypeid;
	String	fsourceentry;
	Long	fsrcbillentryid;
	Long	fsrclineruleid;
	BigDecimal famount;
	Long	fcurrencyid;
	String	fbizlinestatus;
	Long	fdimgrpvalid;
	
	/**
	 * Leaves fid, fentryid and fseq null, so a caller building several lines must set those itself
	 * if it needs them to differ.
	 */
	public static FahEventLineDto getInitData(){
		FahEventLineDto dto =new FahEventLineDto();

		dto.flinetypeid=1873276682232967168L;
		dto.fsourceentry="entry1";
		dto.fsrcbillentryid=1961102283060557774L;
		dto.fsrclineruleid=1896477049984390144L;
		// BigDecimal.valueOf goes through Double.toString, so this yields exactly 11.1 with scale
		// 1 rather than the long binary expansion that new BigDecimal(11.1) would give.
		dto.famount=BigDecimal.valueOf(11.1);
		dto.fcurrencyid=1L;
		dto.fbizlinestatus="2";
		dto.fdimgrpvalid=1964431919143719725L;
		return dto;
	}

	public Long getFid() {
		return fid;
	}

	public void setFid(Long fid) {
		this.fid = fid;
	}

	public Long getFentryid() {
		return fentryid;
	}

	public void setFentryid(Long fentryid) {
		this.fentryid = fentryid;
	}

	public Integer getFseq() {
		return fseq;
	}

	public void setFseq(Integer fseq) {
		this.fseq = fseq;
	}

	public Long getFlinetypeid() {
		return flinetypeid;
	}

	public void setFlinetypeid(Long flinetypeid) {
		this.flinetypeid = flinetypeid;
	}

	public String getFsourceentry() {
		return fsourceentry;
	}

	public void setFsourceentry(String fsourceentry) {
		this.fsourceentry = fsourceentry;
	}

	public Long getFsrcbillentryid() {
		return fsrcbillentryid;
	}

	public void setFsrcbillentryid(Long fsrcbillentryid) {
		this.fsrcbillentryid = fsrcbillentryid;
	}

	public Long getFsrclineruleid() {
		return fsrclineruleid;
	}

	public void setFsrclineruleid(Long fsrclineruleid) {
		this.fsrclineruleid = fsrclineruleid;
	}

	public BigDecimal getFamount() {
		return famount;
	}

	public void setFamount(BigDecimal famount) {
		this.famount = famount;
	}

	public Long getFcurrencyid() {
		return fcurrencyid;
	}

	public void setFcurrencyid(Long fcurrencyid) {
		this.fcurrencyid = fcurrencyid;
	}

	public String getFbizlinestatus() {
		return fbizlinestatus;
	}

	public void setFbizlinestatus(String fbizlinestatus) {
		this.fbizlinestatus = fbizlinestatus;
	}

	public Long getFdimgrpvalid() {
		return fdimgrpvalid;
	}

	public void setFdimgrpvalid(Long fdimgrpvalid) {
		this.fdimgrpvalid = fdimgrpvalid;
	}
}
