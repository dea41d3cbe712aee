/*
 * Builds one monthly rebate summary record for the previous month from every pre-settlement bill,
 * then saves it. saveRebateMonthly drives the flow. It reads a link table that pairs
 * pre-settlement ids with rebate statement ids, and resolves each pair to a loaded statement so
 * its pay type can be copied. It then fills the header, which also disables older enabled
 * summaries with the same month name. Finally it appends rows for the detail lines of each bill
 * through setEntryBody and addEntryEntity. A row whose mapping throws is dropped while the rest
 * continue, and the record is written in a single save at the end.
 */
package kd.occ.occpic.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;

public class RebateMonthlyHelper {

	private Log log = LogFactory.getLog(RebateMonthlyHelper.class);
	
    /**
	 * 根据所有预结算单生成上月的月结表
	 */
	public void saveRebateMonthly() {
		log.info("定时任务生成月结表开始...");
		List<DynamicObject> saveEntry = new ArrayList<DynamicObject>();
		DynamicObject[] rebatePrebudgetList = findRebatePreData();  //查询所有预结算单，逐个进行转换成月结表
		DynamicObject rebateMonthly = BusinessDataServiceHelper.newDynamicObject("occpic_rebatemonthly");
		QFilter[] rabatefilter = new QFilter[0] ;
		// An empty filter returns every rebate statement, keyed by primary key; the comparison
		// below matches these keys against the Long statement ids.
		Map<Object, DynamicObject> rebateMap = BusinessDataServiceHelper.loadFromCache("occpic_rebatestatement", "paytype",rabatefilter);  //查询返利结算数据
		Map<Object,DynamicObject> statementMap = new HashMap<Object,DynamicObject>();  //预结算单与返利结算单进行关联
		// For each link, the statement whose key equals the linked statement id is stored under
		// the pre-settlement id. This lets setEntryBody find it through the bill's primary key.
		Map<Long,Long> fidMap = getRebatestatementMap();
		for (Map.Entry<Long, Long> entry : fidMap.entrySet()) {
			Long fid = entry.getKey();   //预结算单id
		    Long settleId = entry.getValue();   //返利结算id
		    for (Map.Entry<Object, DynamicObject> entryRebate : rebateMap.entrySet()) {
		    	if(settleId.equals(entryRebate.getKey())) {
		    		DynamicObject entity = entryRebate.getValue();
		    		if(!statementMap.containsKey(fid)) {
		    			statementMap.put(fid, entity);
		    		}
		    	}
		    }
		}
		// The header is filled before any rows are added. Because one summary is always saved,
		// older same-month summaries are disabled even when no pre-settlement bill exists.
		setEntry(rebateMonthly);
		if (rebatePrebudgetList != null) {
			for (DynamicObject rebatePrebudget : rebatePrebudgetList) {
				// findRebatePreData loads only ids, so each bill is reloaded in full to reach its
				// header fields and detail entries.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(rebatePrebudget.get("id"),"occpic_rebateprebudget");
				setEntryBody(rebateMonthly,dynamicObject,statementMap);
			}
		}
		saveEntry.add(rebateMonthly);
		// The summary and all rows that survived setEntryBody are written by this one call; rows
		// removed after a failure are not saved.
		SaveServiceHelper.save(saveEntry.toArray(new DynamicObject[saveEntry.size()]));
		log.info("定时任务生成月结表结束...");
	}
	
	private DynamicObject[] findRebatePreData() {
		// The always-true filter selects every pre-settlement bill, and only the id field is
		// loaded.
		QFilter qf = new QFilter("1", "=", "1");
		return BusinessDataServiceHelper.load("occpic_rebateprebudget", "id",qf.toArray());
	}
	
	private void setEntry(DynamicObject rebateMonthly) {
		rebateMonthly.set("number", DateUtil.getDateFormat(DateUtil.getlastFirstDayOfMonth()));   //格式为yyyy-MM-dd
		rebateMonthly.set("status", "C");
		rebateMonthly.set("enable", 1);
		// substring(0,7) keeps the yyyy-MM prefix of the yyyy-MM-dd string, so the name and
		// monthly date share one month value.
		String name = DateUtil.getDateFormat(DateUtil.getlastFirstDayOfMonth()).substring(0,7);
		rebateMonthly.set("name", name);
		rebateMonthly.set("monthlydate", name);  //格式为yyyy-MM
		//同名且启用的旧月结表置为禁用
		QFilter qf = new QFilter("enable", "=", "1");
		qf.and("name", "=",name); 
		// The disabling updates are issued here, one record at a time, ahead of the final save of
		// the new summary.
		DynamicObject[] rebateMonthlyList = BusinessDataServiceHelper.load("occpic_rebatemonthly", "id,enable",qf.toArray()); 
			if(rebateMonthlyList.length >0) {
				for (DynamicObject dynamicObject : rebateMonthlyList) {
					dynamicObject.set("enable", "0");
					SaveServiceHelper.update(dynamicObject);
				}
			}
	}
	
	/**
	 * Adds one summary row per detail line of the given bill. The statement map is keyed by the
	 * Long pre-settlement ids, which the bill's primary key is compared against.
	 */
	private void setEntryBody(DynamicObject rebateMonthly,DynamicObject rebatePrebudget,Map<Object, DynamicObject> statementMap) {
		DynamicObjectCollection rebatePrebudgetEntrys = rebatePrebudget.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection entryEntitys = rebateMonthly.getDynamicObjectCollection("entryentity");
		for (DynamicObject rebatePrebudgetEntry : rebatePrebudgetEntrys) {
		try {
			// The row is appended before it is filled; a row whose mapping throws is removed again,
			// the error is logged and the next row still runs.
			DynamicObject monthlyEntryEntitys = entryEntitys.addNew();
			DynamicObject rebatestatement = statementMap.get(rebatePrebudget.getPkValue());  //预结算单获取返利结算单对应的paytype
			// Without a linked statement the pay type stays unset, but the row is still kept.
			if(rebatestatement!=null) {
				monthlyEntryEntitys.set("paytype", rebatestatement.getString("paytype"));
			}
			addEntryEntity(monthlyEntryEntitys, rebatePrebudgetEntry, rebatePrebudget);  //预算单单据基础信息
		} catch (Exception e) {
			entryEntitys.remove(entryEntitys.size() - 1);  //生成失败的行不保存
			log.info("生成月结表失败,预结算单号为:"+rebatePrebudget.getString("billno"));
			log.info("生成月结表失败,错误信息为:",e);		
		}
		}
	}
	
	
	/**
	 * 预算节点基础信息
	 * @param monthlyEntryEntitys 月结表分录
	 * @param pretRelationEntry 预结算明细
	 * @param rebatePrebudget 预结算单
	 */
	public void addEntryEntity(DynamicObject monthlyEntryEntitys, DynamicObject pretRelationEntry,
			DynamicObject rebatePrebudget) {
		// The bill's header fields are copied into every row, so all rows from one bill share
		// them. Note the renames: rebatepolicy goes to repolicytarget, and rpchannelsecondgroup
		// goes to channelsecondgroup.
		monthlyEntryEntitys.set("billno",rebatePrebudget.get("billno"));  
		monthlyEntryEntitys.set("billname",rebatePrebudget.get("name"));  
		monthlyEntryEntitys.set("rpareadep",rebatePrebudget.get("rpareadep"));  
		monthlyEntryEntitys.set("rprepresentoffice", rebatePrebudget.get("rprepresentoffice"));   
		monthlyEntryEntitys.set("rparea",rebatePrebudget.get("rparea"));   
		monthlyEntryEntitys.set("businessorg",rebatePrebudget.get("businessorg"));    
		monthlyEntryEntitys.set("repolicytarget",rebatePrebudget.get("rebatepolicy"));     
		monthlyEntryEntitys.set("channel",rebatePrebudget.get("channel"));    
		monthlyEntryEntitys.set("customer",rebatePrebudget.get("customer"));    
		monthlyEntryEntitys.set("channelsecondgroup",rebatePrebudget.get("rpchannelsecondgroup"));   
		monthlyEntryEntitys.set("rpcontractsubject",rebatePrebudget.get("rpcontractsubject"));  
		// The dotted path reads the rebateformula field of the referenced formula object.
		monthlyEntryEntitys.set("rppdestformula", rebatePrebudget.get("rppdestformula.rebateformula"));  
		monthlyEntryEntitys.set("rpincentivetype",rebatePrebudget.get("rpincentivetype"));   
		monthlyEntryEntitys.set("rpincentivesubtyp",rebatePrebudget.get("rpincentivesubtyp"));  
		monthlyEntryEntitys.set("rpbudgetcycle",rebatePrebudget.get("rpbudgetcycle"));  
		monthlyEntryEntitys.set("rpdestcaculatetype",rebatePrebudget.get("rpdestcaculatetype")); 
		monthlyEntryEntitys.set("rpbegindate",rebatePrebudget.get("rpbegindate"));   
		monthlyEntryEntitys.set("rpenddate",rebatePrebudget.get("rpenddate"));  
		monthlyEntryEntitys.set("laddertype",rebatePrebudget.get("laddertype"));  //阶梯比例
		monthlyEntryEntitys.set("saleorderqty",pretRelationEntry.get("framecontractnumber")); 
		monthlyEntryEntitys.set("brand","Acme");  //品牌为固定值
		monthlyEntryEntitys.set("productmodel", pretRelationEntry.get("product")); //物料
		//1、 获取产品大类，产品4层结构
		DynamicObject product = (DynamicObject) pretRelationEntry.get("product");
		monthlyEntryEntitys.set("productcode", pretRelationEntry.get("product.product_code"));  //产品代码
		
		//2、币别
		monthlyEntryEntitys.set("rpprecurrency", rebatePrebudget.get("rpprecurrency"));
		
		//3、毛利率
		monthlyEntryEntitys.set("profitrate", pretRelationEntry.get("profitrate")); 
		
		//4、消耗数量拆分金额，设置比例
		BigDecimal adjustendamount = pretRelationEntry.getBigDecimal("rebateamount");
		// If either value here is null, the compareTo or subtract calls below throw and the row is
		// dropped.
		BigDecimal proconsignqty = pretRelationEntry.getBigDecimal("proconsignqty");
		if(proconsignqty.compareTo(BigDecimal.ZERO)>0) {
			// Scale 2, rounded up (away from zero): 10 over 3 gives 3.34. Rows with zero or
			// negative quantity get no unit amount.
			BigDecimal perunamount = adjustendamount.divide(proconsignqty,2,RoundingMode.UP);  //单位返利金额
			monthlyEntryEntitys.set("perunitrebateamount",perunamount); 
		}
		monthlyEntryEntitys.set("consignqtynumer",pretRelationEntry.get("proconsignqty"));  //消耗数量
		
		
		//5、金额
		monthlyEntryEntitys.set("rebateamount",pretRelationEntry.getBigDecimal("rebateamount"));  //返利占用金额
		monthlyEntryEntitys.set("settleamount",pretRelationEntry.getBigDecimal("actualunitrebate"));  //本次申报金额
		monthlyEntryEntitys.set("hassettlenumber",pretRelationEntry.get("hasbudgetqty")); 
		monthlyEntryEntitys.set("hasbudgetamount",pretRelationEntry.getBigDecimal("hasbudgetamount"));  //累计返利金额
		monthlyEntryEntitys.set("unitid",pretRelationEntry.get("unitid")); 
		// The current-period amount is the total rebate minus the amount already budgeted, e.g.
		// 1000 minus 400 gives 600. Step 9 computes the same difference again as the adjusted
		// amount.
		BigDecimal prosaleamount = pretRelationEntry.getBigDecimal("rebateamount").subtract(pretRelationEntry.getBigDecimal("hasbudgetamount"));  //计算月结表中，本期返利金额(含税)
		monthlyEntryEntitys.set("prosaleamount",prosaleamount); 
		
		//6、税率
		int rate = 0;
		// Only the region numbered CN gets 13. Any other or missing region gets 0, so the
		// tax-exclusive amounts below equal the inclusive ones rounded to two decimals.
		String rparea = (String) rebatePrebudget.get("rparea.number");  //中国区域税率为13
		if("CN".equals(rparea)){  
			rate = 13;
		}
		// The fraction (0.13 or 0) is used for division, while the row stores the whole-percent
		// rate.
		BigDecimal taxrate = new BigDecimal(rate).divide(new BigDecimal(100));   //月结表不管是不是，都会存一个税率
		monthlyEntryEntitys.set("taxrate",rate);
		
		
		//7、是否完成，是否为含税
		monthlyEntryEntitys.set("isbudgetfinish", rebatePrebudget.get("isbudgetfinish")); 
		monthlyEntryEntitys.set("istax", pretRelationEntry.get("istax")); 
		// The tax-exclusive amount divides by one plus the fraction at scale 2, rounding up: 600 /
		// 1.13 = 530.9734... becomes 530.98.
		monthlyEntryEntitys.set("prosaleamountistax", prosaleamount.divide(BigDecimal.ONE.add(taxrate),2,RoundingMode.UP));
		
		//8、调整后累计返利金额
		BigDecimal rebateamount = pretRelationEntry.getBigDecimal("rebateamount"); 
		monthlyEntryEntitys.set("adjustendamount", rebateamount);  //调整后累计返利金额(含税)
		BigDecimal hasbudgetamount = pretRelationEntry.getBigDecimal("hasbudgetamount"); 
		monthlyEntryEntitys.set("adjustendsettleamount", hasbudgetamount);  //调整后累计已结算金额
		
		//9、调整后本期返利金额
		BigDecimal adjustrebateamount = rebateamount.subtract(hasbudgetamount); 
		monthlyEntryEntitys.set("adjustrebateamount", adjustrebateamount);  //调整后本期返利金额(含税)
		monthlyEntryEntitys.set("adjustrrnotaxamount", adjustrebateamount.divide(BigDecimal.ONE.add(taxrate),2,RoundingMode.UP));
		
		
		//10、产品大类获取
		DynamicObject group = (DynamicObject) product.get("group");
		// Walks four parent links up from the product's own group. The group's parent is stored as
		// the fourth level, that parent's parent as the third, and so on up to the first, with one
		// loadSingle per level.
		if(group != null ) {
			Long groupId = (Long) group.getPkValue();
			DynamicObject groupDynamic = BusinessDataServiceHelper.loadSingle(groupId,"bd_productgroup","parent.id,parent");
			monthlyEntryEntitys.set("fourproductclass",groupDynamic.get("parent"));  //四级分组，父级是四级分组
			Long groupid4 = (Long) groupDynamic.get("parent.id");
			DynamicObject groupDynamic4 = BusinessDataServiceHelper.loadSingle(groupid4,"bd_productgroup","parent.id,parent");
			monthlyEntryEntitys.set("thirdproductclass",groupDynamic4.get("parent"));  //三级分组
			Long groupid3 = (Long) groupDynamic4.get("parent.id");
			DynamicObject groupDynamic3 = BusinessDataServiceHelper.loadSingle(groupid3,"bd_productgroup","parent.id,parent");
			monthlyEntryEntitys.set("secondproductclass",groupDynamic3.get("parent"));  //二级分组
			Long groupid2 = (Long) groupDynamic3.get("parent.id");
			DynamicObject groupDynamic2 = BusinessDataServiceHelper.loadSingle(groupid2,"bd_productgroup","parent.id,parent");
			monthlyEntryEntitys.set("firstproductclass",groupDynamic2.get("parent"));  //一级分组
		}
 	}
	
	
    //获取预结算单与返利结算单的转换关系
	private static Map<Long,Long> getRebatestatementMap(){
		StringBuilder sql = new StringBuilder();
		// Each link row pairs a source id FSBILLID (pre-settlement bill) with a target id FTBILLID
		// (rebate statement). The map is keyed by source, so a source with several targets keeps
		// whichever row is read last.
		sql.append("select FTBILLID,FSBILLID from t_occpic_rebatestatement_tc");	
		return DB.query(DBRoute.of("drp"), sql.toString(), new Object[]{}, new ResultSetHandler<Map<Long,Long>>() {
			@Override
			public Map<Long,Long> handle(ResultSet rs) throws Exception {
				// The fetch size only sets the initial capacity; the map grows as rows are read.
				Map<Long,Long> resultMap = new HashMap<Long,Long>(rs.getFetchSize());
	            while (rs.next()) {  //转换表预结算id，返利结算表id
	            	resultMap.put(rs.getLong("FSBILLID"), rs.getLong("FTBILLID"));
	            }
	            return resultMap;
			}
		});
	}

}
