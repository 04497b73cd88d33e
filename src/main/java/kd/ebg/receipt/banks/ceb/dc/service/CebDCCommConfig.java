/*
 * Holds the CEB_DC bank-business settings that EBConfigBuilder fills per bank login ID;
 * BankReceiptDownloadImpl reads the file type to choose its PDF or OFD path and passes the
 * password on as a running parameter.
 */
package kd.ebg.receipt.banks.ceb.dc.service;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;

/**
 * 光大银行
 */
@EBConfigMarkType(configType = ConfigType.BANKBUSINESS, bankVersionID = "CEB_DC")
public class CebDCCommConfig {
    @EBConfigMark(name = "CifNo", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    public String cifNo;

    @EBConfigMark(name = "OperatorID", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "", desc = "", required = true)
    public String userID;

    /**
     * Typed as PASSWORD; doBiz copies this value into the running parameter "cipher" before either
     * download branch calls the bank.
     */
    @EBConfigMark(name = "UserPassword", configName = "", dataType = ConfigDataType.PASSWORD, defaultValue = "", desc = "", required = true)
    public String cipher;

    /**
     * doBiz tests this with case-sensitive equals against "PDF", so "pdf" or any other text takes
     * the OFD branch, and a null value throws there.
     */
    @EBConfigMark(name = "receiptFileType", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "PDF", desc = "", required = true)
    public String receiptFileType;

    /**
     * Stored as text with the default "false" rather than as a boolean, so any reader must compare
     * or parse the string itself.
     */
    @EBConfigMark(name = "show_receipt_query_code", configName = "", dataType = ConfigDataType.TEXT, defaultValue = "false", desc = "", required = true)
    public String show_receipt_query_code;

    public String getCifNo() {
        return cifNo;
    }

    public void setCifNo(String cifNo) {
        this.cifNo = cifNo;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getCipher() {
        return cipher;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public String getReceiptFileType() {
        return receiptFileType;
    }

    public void setReceiptFileType(String receiptFileType) {
        this.receiptFileType = receiptFileType;
    }

    public String getShow_receipt_query_code() {
        return show_receipt_query_code;
    }

    public void setShow_receipt_query_code(String show_receipt_query_code) {
        this.show_receipt_query_code = show_receipt_query_code;
    }
}
