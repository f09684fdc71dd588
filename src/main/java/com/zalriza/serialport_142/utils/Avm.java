/*
 * Holds only string constants shared by the serial-port code. The two-digit codes name the kinds
 * of payment or delivery behind an outgoing-goods report. The dotted names label notices for goods
 * selection, door state, cash received, dispensing, disconnect, error and end of init. The short
 * keys name the cash amounts that go with the cash notice.
 */
package com.zalriza.serialport_142.utils;

public class Avm {
    //出货(出货状态包括取货流程)信息推送
    /** 现金 */
    public final static String OUT_GOODS_CASH = "01";
    /** 交通卡 */
    public final static String OUT_GOODS_TRANSCARD = "02";
    /** 银联 */
    public final static String OUT_GOODS_UNIONPAY = "11";
    /** 提货卡 */
    public final static String OUT_GOODS_TIHUO = "21";
    /** 送货积分兑换*/
    public final static String OUT_GOODS_POINT = "31";
    /** 支付宝业务 */
    public final static String OUT_GOODS_ALIPAY = "41";
    /** 微信业务 */
    public final static String OUT_GOODS_WEIXINPAY = "42";
    /** pc-pos刷卡 */
    public final static String OUT_GOODS_PC_CARD = "45";
    /** 摄像头业务 */
    public final static String OUT_GOODS_ROAD_CHECK = "50";
    /** 其他*/
    public final static String OUT_GOODS_OTHER = "91";
    
    //选择商品
    public final static String NOTICE_SELECT_GOODS = "com.zalriza.serialport.SELECT_GOODS";
    //门状态
    public final static String NOTICE_DOOR_STATE = "com.zalriza.serialport.door_state";
    //伸触
    public final static String NOTICE_GAME = "com.zalriza.serialport.GAME";
    //现金支付
    public final static String NOTICE_RECEIVE_MONEY = "com.zalriza.serialport.RECEIVE_MONEY";
        //现金支付金额
        public final static String INTENT_RECEIVE_TOTAL_MONEY = "receive_total_money";
        /**
         * The paper and coin keys sit beside the total key, so a cash amount can be given as a
         * whole or split by kind.
         */
        public final static String INTENT_RECEIVE_PAPER_MONEY = "receive_paper_money";
        public final static String INTENT_RECEIVE_COIN_MONEY = "receive_coin_money";
    //进入出货流程
    public final static String NOTICE_OUT_GOODS = "com.zalriza.serialport.OUT_GOODS";
    /**
     * Unlike every other notice value here, this is a digit string, not a dotted name, so code
     * that sorts notices by the dotted prefix will not group it with them.
     */
    public final static String NOTICE_REFUND = "971000000000000";
    /**
     * These three names share the dotted prefix of the earlier notices, so they must stay distinct
     * from those strings to be told apart.
     */
    public final static String NOTICE_AVM_DISCONNECT = "com.zalriza.serialport.NOTICE_AVM_DISCONNECT";
    public final static String NOTICE_AVM_ERROR = "com.zalriza.serialport.NOTICE_AVM_ERROR";
    public final static String NOTICE_AVM_INIT_FINISH = "com.zalriza.serialport.AVM_INIT_FINISH";
}
