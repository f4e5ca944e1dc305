/*
 * Shared constants for the cost-calculation helpers: ids of predefined records, cost category
 * keys, lock key names, calculation type codes and separator strings. Among the helpers shown,
 * APP_CAL_ID is the app id for parameter lookups, COMMA_TAG is the separator trimmed from the ends
 * of settings lists, and KEY_SPRIT joins the parts of map keys.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.helper;

public class CommonConstant {

    public static final long INVALID_ID = -1;


    /**
     * ParamsHelper.getAppParam passes this as the application id to the system parameter service,
     * so every app parameter read in these helpers is scoped to it.
     */
    public final static String APP_CAL_ID = "/KIUHEXROK3D";
    public final static String CAL_VALUE_KEY = "___";
    public final static String CAL_NAME_KEY = "@@@";
    /**
     * CommonSettingHelper removes at most one of these from each end of a list string before
     * splitting on a literal ",".
     */
    public final static String COMMA_TAG = ",";
    public static final long BAL_SETTING_DEFAULT_ID = 1;

    public static final String CACULATE_PERMISSION_ID = "4730fc9f000025ae";

    public static final long BASE_MGS_ID = 730148448254487552L;

    public static final String MATERIALGROUP_SPLIT = "!";

    public static final long DEFAULT_MATERIAL_COSTELEMENT = 773126985240072192L;
    public static final long DEFAULT_MATERIAL_SUBCOSTELEMENT = 773175233367685120L;
    public static final long DEFAULT_MATERIAL_FEE_SUBCOSTELEMENT = 773175492709890048L;
    public static final long OUTSOURCEPROCESS_COSTELEMENT=773173574319126528L;
    public static final long OUTSOURCEPROCESS_SUBCOSTELEMENT=773176488857077760L;
    public static final int DEFAULT_PRICEPRECISION=10;

    public static final String MATERIALCOST = "materialcost";
    public static final String PROCESSCOST = "processcost";
    public static final String FEE = "fee";
    public static final String MANUFACTURECOST = "manufacturecost";
    public static final String RESOURCE = "resource";

    public static final String LOCKKEY_BILLSYNCLOCK_CALMOVE = "fi-cal-billsynclock_calmove";
    public static final String LOCKKEY_BILLSYNCLOCK_UPDATEBAL = "fi-cal-billsynclock_updatebal";
    public static final String LOCKKEY_BILLSYNCLOCK_WRITEOFF = "fi-cal-billsynclock_writeoff";
    /**
     * ParamsHelper.getCostTypeByOrg puts this between a cost account id and an org id, so account
     * 10 and org 20 give the key "10@20".
     */
    public static final String KEY_SPRIT = "@";

    public static final int INIT_SIZE = 16;

    /**
     * 核销方式:采购核销
     */
    public static final String WRITEOFFTYPE_CGHX = "1363765058710014976";
    /**
     * 核销方式:入库月初回冲
     */
    public static final String WRITEOFFTYPE_RKHC = "1363768884041091072";
    /**
     * 核销方式:销售核销
     */
    public static final String WRITEOFFTYPE_XSHX = "1363792412954068992";
    /**
     * 核销方式:出库月初回冲
     */
    public static final String WRITEOFFTYPE_CKHC = "1363799584391826432";

    // 存货核算的计算类型
    // 余额重算
    public static final String CAL_BALANCERECAL = "2TEDDALLDB2J";
    // 结转计算
    public static final String CAL_SETTLEACCOUNT = "2TEDX/U6F3VT";
    // 费用分摊核对
    public static final String CAL_FEESHAREVERIFY = "2TEE+G+UFBFB";
    // 市价提取
    public static final String CAL_FALLPRICEEXTRACT = "2TEE2R//S16Z";
    // 计算入账成本
    public static final String CAL_CALCULATEINCOST = "2TEE7NSZK++W";
    // 核算单据重算
    public static final String CAL_EXPBILLCOST = "2TEEAQXS80X3";
    // 分组台账汇总
    public static final String CAL_ACCOUNTGROUPRECORDUPDATE = "2TEEIEMLTG4X";
    // 单据分组结算处理
    public static final String CAL_BILLGROUPSETTINGHANDLE = "2TEENXPOQMPO";
    // 自动同步
    public static final String CAL_CALAUTOSYNC = "2TEER8HX7T67";
    public static final String CAL_EXCEDELETEBILL = "2TEEYV6GH2DP";
    public static final String CAL_EXCEEXPORTBILL = "2TEEVQD2PH05";
    // 余额重算（分区校验）
    public static final String CAL_BALANCERECALPARTITION = "2TEF27NJEF/N";
    // 核算更新成本元素层级
    public static final String CAL_CALSUBELEMENTUPDATE = "2TEF54P37QZY";


}
