/*
 * Recomputes the tax on one rebate detail row from the tax rate of its material, loaded through
 * the material cache. setRate writes the rate reference, the percent rate and the tax amount into
 * the row. Nothing changes when the row has no material or amount, or the material has no tax
 * rate.
 */
package kd.occ.occpic.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class RebatePreHelper {
	
	/**
	 	根据物料税率重新计算税额
	 	 含税 tax = rebateamount/(1+税率)*税率
	 	 不含税 tax = rebateamount*税率
	 */
	public static final void setRate(DynamicObject rowData){
		
		BigDecimal rebateAmount = rowData.getBigDecimal("rebateamount");  //返利金额
		boolean isTax = rowData.getBoolean("istax");   //是否含税
		
		long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(rowData, "material");  //物料
		if(materialId > 0L  && rebateAmount != null){
			DynamicObject taxRate = getTaxRateByMaterial(materialId);   //根据物料获取税率
			if(taxRate != null){
				DynamicObjectUtils.setDynamicObjectLPkValue(rowData, "taxrateid", (Long)taxRate.getPkValue());
				
				BigDecimal taxRateValue = taxRate.getBigDecimal("taxrate");  //实际税率
				rowData.set("taxrate",taxRateValue);
				// The stored rate is a percent, so 13 becomes 0.13.
				BigDecimal taxRateValuePercent = taxRateValue.divide(new BigDecimal("100"));  
				if(isTax){  
					// A rate of -100 would make the divisor zero; in that case the tax keeps its
					// old value.
					if (BigDecimal.ZERO.compareTo(BigDecimal.ONE.add(taxRateValuePercent)) != 0) { 							
						// An inclusive amount holds the tax, so it is extracted: 1130 / 1.13 =
						// 1000 at scale 10, and 1000 times 0.13 gives 130.
						rowData.set("tax", rebateAmount.divide(BigDecimal.ONE.add(taxRateValuePercent), 10, RoundingMode.HALF_UP).multiply(taxRateValuePercent));
					}
				}else{
					// An exclusive amount gets the tax added on top: 1000 times 0.13 gives 130.
					rowData.set("tax", rebateAmount.multiply(taxRateValuePercent));
				}
			}
		}
	}
	
	
	private static final DynamicObject getTaxRateByMaterial(long materialId){
		// Only the material's taxrate field is loaded; a missing material yields null.
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId,"bd_material","taxrate");
		return (material != null) ? material.getDynamicObject("taxrate") : null;
	}
	
}
