-- The app's own tables, as the code's SQL reads and writes them. The host's database stand-in runs
-- this file when a run's database starts. The run-time tables of a published data model
-- (t_fah_e_<model>) are made by its publishing, and the flex value columns of t_fah_flex_mapval are
-- named by the fields of a mapping's structure (flexfieldnum), so neither is here.

-- AiAsstacttypeEdit
create table t_ai_asstacttype (
    findex int default 0
);

-- EdahApphomeEdit
create table t_ai_bizvoucher (
    forgid bigint default 0,
    fsourcebill varchar(100),
    fcreatetime timestamp
);

-- BizVoucherService
create table t_ai_bizvouchersubentry (
    fentryid bigint default 0,
    fdetailid bigint default 0,
    fseq int default 0,
    fflexfield varchar(100),
    fvalue varchar(255)
);

-- ReconciliationResultRptHelper
create table t_ai_daptracker (
    fsourcebillid bigint default 0,
    fvoucherid bigint default 0
);

-- EdahApphomeEdit
create table t_ai_event (
    feventclass bigint default 0,
    forg bigint default 0,
    fstatus char(1),
    fcreatetime timestamp
);

-- EdahApphomeEdit, FahExtDataModelRelation
create table t_ai_eventclass (
    fid bigint default 0 primary key,
    fmasterid bigint default 0,
    fnumber varchar(100),
    flatestversion char(1),
    fstatus char(1)
);

-- StandardEventHandler
create table t_ai_morebilltype (
    fbasedataid varchar(100)
);

-- StandardEventHandler
create table t_ai_moreeventtype (
    fbasedataid bigint default 0
);

-- DataModelDaoImpl, FahExtDataModelRelation
create table t_ai_preevent (
    fentryid bigint default 0 primary key,
    fid bigint default 0,
    fpreeventclass bigint default 0,
    fprestatus varchar(10),
    fevtfield varchar(100),
    fpreevtfield varchar(100)
);

-- VchTemplateMultiLangUtil, SysParamConfig
create table t_ai_sysparam (
    fkey varchar(100),
    fvalue varchar(255)
);

-- VchTemplateMultiLangUtil
create table t_ai_vchtemplate (
    fid bigint default 0 primary key,
    fxml varchar(1000000),
    facctorgid varchar(255),
    fvoucherdatedesc varchar(500),
    fvchtypedesc varchar(500),
    fbizdatedesc varchar(500)
);

-- VchTemplateEdit
create table t_ai_vchtemplate_u (
    fdataid bigint default 0,
    fuseorgid bigint default 0
);

-- FahExtDataModelRelation
create table t_fah_ext_modflds (
    fmodelid bigint default 0,
    fnumber varchar(100),
    fdatatype varchar(10)
);

-- VchTemplateEdit, FahMappingUtils, FahValMapEdit
create table t_fah_flex_mapval (
    fid bigint default 0 primary key,
    fmaptypeid bigint default 0,
    forgid bigint default 0,
    fserialnum int default 0,
    fmapvaluetype char(1),
    fstatus char(1),
    fenable char(1)
);

-- VchTemplateEdit, FahDynFieldValSetMappingEdit
create table t_fah_flex_struc (
    fid bigint default 0,
    fseq int default 0,
    fattnum varchar(100),
    fattname varchar(255),
    fflexfieldnum varchar(100),
    fattdatatype varchar(10),
    frefentity varchar(100),
    freftypeid varchar(50),
    ffieldusagetype char(1)
);

-- FahAdminToolEdit
create table t_fah_regbill (
    fid bigint default 0 primary key,
    fsrcbillstatusfield varchar(100),
    fsrcbillstatus varchar(255),
    fsrcbilldatefield varchar(100)
);

-- FahAdminToolEdit
create table t_fah_regbill_en (
    fentryid bigint default 0 primary key,
    fid bigint default 0,
    fseq int default 0,
    fsrcbillstatusval varchar(255),
    fsrcbilldatefieldnum varchar(100),
    fevtstatusfieldnum varchar(100),
    fdescription varchar(255)
);

-- VchTemplateEdit, FahDynFieldValSetMappingEdit
create table t_fah_valmap_type (
    fid bigint default 0,
    fstrucid bigint default 0,
    fgroupid bigint default 0
);

-- FahBizDataQuery, FahBizDimEntryGridControl, PerformanceTestPlugin, PerformanceUtil
create table t_fah_event_header (
    fid bigint default 0 primary key,
    fnumber varchar(255),
    forgid bigint default 0,
    fsrc_systype bigint default 0,
    fsrc_sysid bigint default 0,
    fsrc_billtype varchar(255),
    fsrc_billno varchar(255),
    fsrc_billid bigint default 0,
    fsourceentry varchar(255),
    fsourceentryid bigint default 0,
    fevtclassid bigint default 0,
    fevttypeid bigint default 0,
    fbizdate timestamp,
    fbookeddate timestamp,
    fruleid bigint default 0,
    fruleversion int default 0,
    fdispatchid bigint default 0,
    fdispatchversion int default 0,
    fevtlinecnt int default 0,
    fcreatestage varchar(10),
    fcreatestatus varchar(10),
    fneedacct char(1),
    fbizdatastatus varchar(10),
    fispreview char(1),
    frelateid bigint default 0,
    freversestatus varchar(10),
    fstatus varchar(10),
    fcreatetime timestamp,
    fmodifytime timestamp,
    fcreatorid bigint default 0,
    fmodifierid bigint default 0,
    frequestid bigint default 0,
    fpartitiongrpcode int default 0
);

-- FahEventDaoImpl, BizDimDao, FahBizDataQuery, FahBizDimEntryGridControl, PerformanceUtil
create table t_fah_event_line (
    fentryid bigint default 0 primary key,
    fid bigint default 0,
    fseq int default 0,
    flinetypeid bigint default 0,
    fsourceentry varchar(255),
    fsrcbillentryid bigint default 0,
    fsrclineruleid bigint default 0,
    famount decimal(23,10) default 0,
    fcurrencyid bigint default 0,
    flinestatus varchar(10),
    fbizlinestatus varchar(10),
    fmsg varchar(4000),
    fdimgrpvalid bigint default 0
);

-- FahEventDaoImpl
create table t_fah_event_line_temp (
    fentryid bigint default 0,
    fid bigint default 0,
    fseq int default 0,
    flinetypeid bigint default 0,
    famount decimal(23,10) default 0,
    fcurrencyid bigint default 0,
    flinestatus varchar(10),
    fbizlinestatus varchar(10),
    fmsg varchar(4000)
);

-- FahEventDaoImpl
create table t_fah_event_line_error (
    fentryid bigint default 0,
    fid bigint default 0,
    fseq int default 0,
    flinetypeid bigint default 0,
    famount decimal(23,10) default 0,
    fcurrencyid bigint default 0,
    fmsg varchar(4000)
);

-- FahEventDaoImpl, FahBizDataQuery, FahBizDimEntryGridControl
create table t_fah_ae_headers (
    fid bigint default 0 primary key,
    fsrceventid bigint default 0,
    facctpurposeid bigint default 0,
    forgid bigint default 0,
    fbooktypeid bigint default 0,
    flocalcurrencyid bigint default 0,
    fdescription varchar(255),
    fcreatorid bigint default 0,
    fattachment int default 0,
    fvouchertypeid bigint default 0,
    fperiodid bigint default 0,
    fstatus varchar(10)
);

-- FahEventDaoImpl, FahBizDataQuery, FahBizDimEntryGridControl
create table t_fah_ae_lines (
    fid bigint default 0,
    fseq int default 0,
    fsrcevtlineid bigint default 0,
    fdescription varchar(255),
    faccountid bigint default 0,
    fassgrpid bigint default 0,
    foridebit decimal(23,10) default 0,
    foricredit decimal(23,10) default 0,
    fdebitlocal decimal(23,10) default 0,
    fcreditlocal decimal(23,10) default 0,
    fmaincfassgrpid bigint default 0,
    fmaincfitemid bigint default 0,
    fsupcfitemid bigint default 0,
    fmeasureunitid bigint default 0,
    fquantity decimal(23,10) default 0,
    fprice decimal(23,10) default 0,
    fexpiredate timestamp,
    fbusinessnum varchar(255),
    fcurrencyid bigint default 0,
    flocalrate decimal(23,10) default 0
);

-- FahEventDaoImpl
create table t_fah_ae_headers_temp (
    fid bigint default 0 primary key,
    fsrceventid bigint default 0,
    facctpurposeid bigint default 0,
    forgid bigint default 0,
    fbooktypeid bigint default 0,
    flocalcurrencyid bigint default 0,
    fdescription varchar(255),
    fcreatorid bigint default 0,
    fattachment int default 0,
    fvouchertypeid bigint default 0,
    fiserror boolean,
    ferrormessage varchar(4000)
);

-- FahEventDaoImpl
create table t_fah_ae_lines_temp (
    fid bigint default 0,
    fseq int default 0,
    fsrcevtlineid bigint default 0,
    fdescription varchar(255),
    faccountid bigint default 0,
    fassgrpid bigint default 0,
    foridebit decimal(23,10) default 0,
    foricredit decimal(23,10) default 0,
    fdebitlocal decimal(23,10) default 0,
    fcreditlocal decimal(23,10) default 0,
    fmaincfassgrpid bigint default 0,
    fmaincfitemid bigint default 0,
    fsupcfitemid bigint default 0,
    fmeasureunitid bigint default 0,
    fquantity decimal(23,10) default 0,
    fprice decimal(23,10) default 0,
    fexpiredate timestamp,
    fbusinessnum varchar(255),
    fcurrencyid bigint default 0,
    flocalrate decimal(23,10) default 0,
    fiserror boolean,
    ferrormessage varchar(4000)
);

-- FahEventDaoImpl, BizDimDao
create table t_fah_dimgrp_values (
    fid bigint default 0 primary key,
    fdimgrpid bigint default 0,
    fidvalue1 bigint default 0,
    fidvalue2 bigint default 0,
    fidvalue3 bigint default 0,
    fidvalue4 bigint default 0,
    fidvalue5 bigint default 0,
    fidvalue6 bigint default 0,
    fidvalue7 bigint default 0,
    fidvalue8 bigint default 0,
    fidvalue9 bigint default 0,
    fidvalue10 bigint default 0,
    fidvalue11 bigint default 0,
    fidvalue12 bigint default 0,
    fidvalue13 bigint default 0,
    fidvalue14 bigint default 0,
    fidvalue15 bigint default 0,
    fidvalue16 bigint default 0,
    fidvalue17 bigint default 0,
    fidvalue18 bigint default 0,
    fidvalue19 bigint default 0,
    fidvalue20 bigint default 0,
    fidvalue21 bigint default 0,
    fidvalue22 bigint default 0,
    fidvalue23 bigint default 0,
    fidvalue24 bigint default 0,
    fidvalue25 bigint default 0,
    fidvalue26 bigint default 0,
    fidvalue27 bigint default 0,
    fidvalue28 bigint default 0,
    fidvalue29 bigint default 0,
    fidvalue30 bigint default 0,
    fidvalue31 bigint default 0,
    fidvalue32 bigint default 0,
    fidvalue33 bigint default 0,
    fidvalue34 bigint default 0,
    fidvalue35 bigint default 0,
    fidvalue36 bigint default 0,
    fidvalue37 bigint default 0,
    fidvalue38 bigint default 0,
    fidvalue39 bigint default 0,
    fidvalue40 bigint default 0,
    fidvalue41 bigint default 0,
    fidvalue42 bigint default 0,
    fidvalue43 bigint default 0,
    fidvalue44 bigint default 0,
    fidvalue45 bigint default 0,
    fidvalue46 bigint default 0,
    fidvalue47 bigint default 0,
    fidvalue48 bigint default 0,
    fidvalue49 bigint default 0,
    fidvalue50 bigint default 0
);

-- FahEventDaoImpl
create table t_fah_dimgrp_values_fail (
    fid bigint default 0 primary key,
    fdimgrpid bigint default 0,
    fidvalue1 bigint default 0,
    fidvalue2 bigint default 0,
    fidvalue3 bigint default 0,
    fidvalue4 bigint default 0,
    fidvalue5 bigint default 0,
    fidvalue6 bigint default 0,
    fidvalue7 bigint default 0,
    fidvalue8 bigint default 0,
    fidvalue9 bigint default 0,
    fidvalue10 bigint default 0,
    fidvalue11 bigint default 0,
    fidvalue12 bigint default 0,
    fidvalue13 bigint default 0,
    fidvalue14 bigint default 0,
    fidvalue15 bigint default 0,
    fidvalue16 bigint default 0,
    fidvalue17 bigint default 0,
    fidvalue18 bigint default 0,
    fidvalue19 bigint default 0,
    fidvalue20 bigint default 0,
    fidvalue21 bigint default 0,
    fidvalue22 bigint default 0,
    fidvalue23 bigint default 0,
    fidvalue24 bigint default 0,
    fidvalue25 bigint default 0,
    fidvalue26 bigint default 0,
    fidvalue27 bigint default 0,
    fidvalue28 bigint default 0,
    fidvalue29 bigint default 0,
    fidvalue30 bigint default 0,
    fidvalue31 bigint default 0,
    fidvalue32 bigint default 0,
    fidvalue33 bigint default 0,
    fidvalue34 bigint default 0,
    fidvalue35 bigint default 0,
    fidvalue36 bigint default 0,
    fidvalue37 bigint default 0,
    fidvalue38 bigint default 0,
    fidvalue39 bigint default 0,
    fidvalue40 bigint default 0,
    fidvalue41 bigint default 0,
    fidvalue42 bigint default 0,
    fidvalue43 bigint default 0,
    fidvalue44 bigint default 0,
    fidvalue45 bigint default 0,
    fidvalue46 bigint default 0,
    fidvalue47 bigint default 0,
    fidvalue48 bigint default 0,
    fidvalue49 bigint default 0,
    fidvalue50 bigint default 0,
    fmsg varchar(4000)
);

-- FahEventDaoImpl, BizDimDao
create table t_fah_dim_txtvalue (
    fid bigint default 0 primary key,
    fdimvalue varchar(255)
);

-- FahEventDaoImpl, BizDimDao
create table t_fah_dim_dtvalue (
    fid bigint default 0 primary key,
    fdimvalue timestamp
);

-- FahEventDaoImpl, BizDimDao
create table t_fah_dim_amtvalue (
    fid bigint default 0 primary key,
    fdimvalue decimal(23,10) default 0
);

-- BizDimDao
create table t_fah_bizdim_query_his (
    ftransid bigint default 0,
    fcreatedt timestamp,
    fcompleteddt timestamp,
    fqueryplaninfo varchar(4000)
);

-- PerformanceTestPlugin
create table t_fah_evt_disp_scheme (
    fid bigint default 0 primary key,
    fcreateorg bigint default 0,
    fdispatchinparams varchar(4000),
    ffieldsetting varchar(4000)
);

-- PerformanceTestPlugin
create table t_fah_evt_disp_paramcfg (
    fdispatchid bigint default 0,
    forgid bigint default 0,
    fparamfield varchar(255),
    fparamvaluesource varchar(255),
    fvaluezone varchar(50)
);
