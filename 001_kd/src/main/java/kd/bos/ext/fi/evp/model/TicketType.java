package kd.bos.ext.fi.evp.model;

/**
 * 1.增项收票、红字发票接收增项（atr_receiver -> ATR_RECEIVER）
 * 2.采购退货、销售退货发票接收增项（rai_receiver -> RAI_RECEIVER）
 * 3.采购单、未采购发票接收增项（bkrs -> BKRS）
 * 4.费用类单据、发票接收增项（bker_receiver -> BKER_RECEIVER）
 * 5.零售发票、小票、水单接收增项（inv_ord_receiver -> INV_ORD_RECEIVER）
 * 6.定额发票接收增项（inv_spcl_receiver -> INV_SPCL_RECEIVER）
 * 7.站内信息接收增项（inv_tlf_receiver -> INV_TLF_RECEIVER）
 * 8.建设工程发票接收（ntrev_gpm_receiver -> NTREV_GPM_RECEIVER）
 * 9.电子普通发票、电子专用发票、区块链电子发票接收增项（einv_ord_receiver -> EINV_ORD_RECEIVER）
 * 10.电子机动车、电子通行费发票接收增项（einv_spcl_receiver -> EINV_SPCL_RECEIVER）
 * 11.业务入账（efi -> EFI）
 **/
public enum TicketType {

	// @formatter:off
	/** 1.增项收票、红字发票接收增项（atr_receiver）	=> ATR_RECEIVER*/
	ATR_RECEIVER("atr_receiver"),
	
	/** 2.采购退货、销售退货发票接收增项（rai_receiver）		=> RAI_RECEIVER*/
	RAI_RECEIVER("rai_receiver"),
	
	/** 3.采购单、未采购发票接收增项（bkrs）				=> BKRS*/
	BKRS("bkrs"),
	
	/** 4.费用类单据、发票接收增项（bker_receiver）			=> BKER_RECEIVER*/
	BKER_RECEIVER("bker_receiver"),
	
	/** 5.零售发票、小票、水单接收增项（inv_ord_receiver）	=> INV_ORD_RECEIVER*/
	INV_ORD_RECEIVER("inv_ord_receiver"),
	
	/** 6.定额发票接收增项（inv_spcl_receiver）				=> INV_SPCL_RECEIVER*/
	INV_SPCL_RECEIVER("inv_spcl_receiver"),
	
	/** 7.站内信息接收增项（inv_tlf_receiver）				=> INV_TLF_RECEIVER*/
	INV_TLF_RECEIVER("inv_tlf_receiver"),
	
	/** 8.建设工程发票接收（ntrev_gpm_receiver）			=> NTREV_GPM_RECEIVER*/
	NTREV_GPM_RECEIVER("ntrev_gpm_receiver"),
	
	/** 9.电子普通发票、电子专用发票、区块链电子发票接收增项（einv_ord_receiver）	=> EINV_ORD_RECEIVER*/
	EINV_ORD_RECEIVER("einv_ord_receiver"),
	
	/** 10.电子机动车、电子通行费发票接收增项（einv_spcl_receiver）					=> EINV_SPCL_RECEIVER*/
	EINV_SPCL_RECEIVER("einv_spcl_receiver"),
	
	/** 11.业务入账	=> EFI*/ 
	EFI("efi");
	// @formatter:on

    private String value = "0";
    
    private TicketType(String value) {
		this.value = value;
	}
    
    public String getValue() {
        return value;
    }

}
