/*
 * Builds the "my tasks" panels for the COT subsystem. getMyTasksContent chooses which entries of
 * the COT_MYTASKS_MENU dictionary the user may see: all of them for a real admin, those matching
 * the session's cached menu, or those the user holds menu authority for. It then queries report
 * tasks for each entry's node code and passes the rows through getReportByType to initModel, which
 * renders a grid script from a classpath template. getMyReportsByStatus and
 * getMyReportsByStatusCount run the same task query for one node code over a date window for a
 * paged grid. getMyTaskTotalInfo counts yesterday's tasks across the nodes the user is authorised
 * for.
 */
package jes.ioc.s.cot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.pub.entity.MenuDefine;
import jes.pub.model.MyTasksServiceModel;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.EasyMap;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 我的任务
 */
@Service
public class MyTasksService implements MyTasksServiceModel {
    /**
     * Consulted only when the session has no cached menu and the user is not a real admin, to get
     * the menu ids granted to the user.
     */
    @Autowired
    private AuthorityService authorityService;

    /**
     * Builds the template model for one dictionary entry (rows, columns, fields, paging flags). It
     * stores the rendered script in the caller's gridMap under "gridMap" and returns that same
     * map.
     */
    private Map<String, Object> initModel(String menu,Map<String, String> dictMap,List<Map<String, Object>> dataList,Map<String,Object> gridMap){
        Map<String, Object> map = new HashMap<String, Object>();
        HashMap<String, Object> result = new HashMap<String,Object>();
        Integer count = 0;
        if(dataList != null && dataList.size() > 0){
            count = dataList.size();
        }
        // pageSize comes from the entry, where getMyTasksContent stored it; Integer.valueOf throws
        // if it is missing or not numeric. Example: 12 rows with pageSize 10 gives datas = first
        // 10 rows and total = 12.
        if(count > Integer.valueOf(dictMap.get("pageSize"))){//大于显示条数
            // subList is a view backed by dataList, not a separate copy.
            result.put("datas",dataList.subList(0, Integer.valueOf(dictMap.get("pageSize"))));
            result.put("total",count);
        }else if(count > 0){
            result.put("datas", dataList);//数据
            result.put("total", count);
        }else{
            result.put("datas", dataList);
            result.put("total", 0);
            // The grid is flagged hidden only when there are no rows; datas then holds whatever
            // was passed in, empty or null.
            map.put("hidden", true);
        }
        map.put("count", count);
        map.put("result", result);
        List<String> fields = new ArrayList<String>();
        fields.add("TASK_TEMPLATE_ID");
        fields.add("SS_ID");
        fields.add("REPORT_ID");
        fields.add("REPORT_NAME");
        fields.add("DATA_DATE");
        fields.add("INPUT_STATUS");
        fields.add("BANK_ID");
        fields.add("TASK_STATUS_NAME");
        fields.add("VERIFY_STATUS");
        fields.add("VERIFY_STATUS_NAME");
        // Whether the grid loads itself is read from configuration, defaulting to "N".
        map.put("autoLoad",StringUtil.isY(JesConfig.getConfigValue("COT.SHOW_PAGEING_BUTTON", "N")));
        map.put("text", dictMap.get("keyDesc"));// 列表描述
        map.put("fields", fields);
        map.put("paging", "Y");
        List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
        // The action column is added only when the entry has valueEx. The handler appends
        // "&ssId=..." straight onto it, so valueEx is expected to already carry a query string.
        // valueEx and keyDesc are inserted verbatim into the JavaScript source.
        if(StringUtils.isNotEmpty(dictMap.get("valueEx"))){
            // Node N01 gets an edit icon; every other node gets a view icon.
            String iconCls = "N01".equals(dictMap.get("value")) ? "edit-icon":"look-icon";
            map.put("url", "getMyReportsByStatus.ajax?f=COT.R0109");
            // The grid's params include inputStatus, the key getMyReportsByStatus reads as the
            // node code, set from this entry's "value".
            map.put("params", new EasyMap().putValue("ssId", dictMap.get("SS_ID")).putValue("inputStatus", dictMap.get("value")));
            columns.add(new EasyMap().putValue("text", "操作").putValue("flex", 2).putValue("dataIndex", "").putValue("iconCls", iconCls).putValue("xtype", "actioncolumn").putValue("align", "center")
                    .putValue("handler", 
                            "function(view, rowIndex, colIndex, item, e, record, row, editable){ var taskTemplateId = record.get('TASK_TEMPLATE_ID'); var ssId = 'COT'; "
                                    +"var dataDate = record.get('DATA_DATE'); var reportId = record.get('REPORT_ID'); var bankId = record.get('BANK_ID'); "
                                    +" editable = editable || 'Y'; "
                                    +" var reportStatus = record.get('TASK_STATUS_NAME');"
                                    +" var url='"+dictMap.get("valueEx")+"&ssId='+ssId+'&taskTemplateId='+taskTemplateId+'&editable='+"
                                    +"editable+'&bankId='+bankId+'&reportId='+reportId+'&reportStatus='+reportStatus"
                                    + "+'&dataDate='+dataDate; "
                                    + " me.viewDataFill('#main_report_Tasks','"+dictMap.get("keyDesc")+"',ssId,url,'"+iconCls+"'); }"));
        }
        // Each dataIndex must match a column alias produced by the task SQL (REPORT_ID,
        // REPORT_NAME, DATA_DATE, TASK_STATUS_NAME, VERIFY_STATUS_NAME).
        columns.add(new EasyMap().putValue("text", "报表ID").putValue("flex", 3).putValue("dataIndex", "REPORT_ID").putValue("align", "left"));
        columns.add(new EasyMap().putValue("text", "报表名称").putValue("flex", 8).putValue("dataIndex", "REPORT_NAME").putValue("align", "left"));
        columns.add(new EasyMap().putValue("text", "数据日期").putValue("flex", 3).putValue("dataIndex", "DATA_DATE").putValue("align", "left"));
        columns.add(new EasyMap().putValue("text", "报表状态").putValue("flex", 3).putValue("dataIndex", "TASK_STATUS_NAME").putValue("align", "left"));
        columns.add(new EasyMap().putValue("text", "校验状态").putValue("flex", 3).putValue("dataIndex", "VERIFY_STATUS_NAME").putValue("align", "left"));
        map.put("columns", columns);
        map.put("ssId", "COT");//系统名称标识
        // Merges the model into the classpath template /vm/pub/toTasksGrid.js and keeps the
        // resulting text.
        gridMap.put("gridMap", TextTemplateUtil.mergingByClassPath("/vm/pub/toTasksGrid.js", map));// 合并模板
        return gridMap;
    }
    /**
     * 我的任务
     */
    public List<Map<String, Object>> getMyTasksContent(
            Map<String, String> conditionMap) {
        List<Map<String, Object>> gridList=new ArrayList<Map<String, Object>>();//返回集合
        String ssId = conditionMap.get("ssId");//系统名称标识
        String pageSize = conditionMap.get("pageSize");//每页数量
        String userId = conditionMap.get("userId");//用户ID
        String bankId = conditionMap.get("instId");
        // Writes bankId back into the caller's map as a copy of instId.
        conditionMap.put("bankId", bankId);
        // Only the COT subsystem is handled; any other ssId gets an empty list.
        if(!"COT".equals(ssId)){
            return gridList;
        }
        // The flow id defaults to "01" and is only passed through to getReportByType.
        String flowId = JesConfig.getConfigValue(ssId+".COT_FLOW_ID", "01");//流程号
        // Dictionary entries are keyed by menu id. Each holds "value" (the node code used in the
        // query), "keyDesc" (the grid title) and optionally "valueEx" (the action URL).
        Map<String, Map<String, String>> dictMap = DictionaryService.getInstance().getDictMapFromCache(
                ssId+"_MYTASKS_MENU");// 我的任务展示
        String menuKey = "MENU_CACHE\t" + ssId;
        // The session caches the user's menus under "MENU_CACHE", a tab, then the ssId.
        List<MenuDefine> menuInfos = (List) LoginManager.getLogin().getAttribute(menuKey);// 会话中缓存的菜单

        List<Map<String, String>> menuList = new ArrayList<Map<String, String>>();
        Map<String, String> dm = null;
        // With no cached menu, entries are chosen by admin status or menu authority. With a cached
        // menu, entries follow the menu order and any dictionary key with no matching menu is
        // dropped.
        if (menuInfos == null) {
            if (LoginManager.getLogin().getUser().isRealAdmin()) {
                Iterator<String> dicIt = dictMap.keySet().iterator();
                while (dicIt.hasNext()) {
                    String key = dicIt.next();
                    dm = dictMap.get(key);
                    // Each selected entry gets pageSize so initModel can cap its rows.
                    dm.put("pageSize", pageSize);
                    menuList.add(dm);
                }
            } else {
                // Only dictionary keys present in this set of granted menu ids are kept.
                Set<String> s = this.authorityService.getAllResImpIdByUserId(ssId,"MENU", userId);
                Iterator<String> dicIt = dictMap.keySet().iterator();
                while (dicIt.hasNext()) {
                    String key = dicIt.next();
                    if (s.contains(key)) {
                        dm = dictMap.get(key);
                        dm.put("pageSize", pageSize);
                        menuList.add(dm);
                    }
                }
            }
        } else {
            for (MenuDefine menu : menuInfos) {
                if (dictMap.containsKey(menu.getMenuId())) {
                    dm = dictMap.get(menu.getMenuId());
                    dm.put("pageSize", pageSize);
                    menuList.add(dm);
                }
            }
        }
        for (Map<String, String> map : menuList) {
            Map<String,Object> gridMap = new HashMap<String,Object>();
            String menu = map.get("value");
            // The lookback window is configurable in days, defaulting to 5. The derived date is
            // concatenated into the SQL rather than bound.
            String showDayParam = JesConfig.getConfigValue("COT.COT_SHOW_DAY", "5");// 显示天数,默认五天
            String dataDate =   DateUtil.getOffsetDay(Integer.parseInt(showDayParam));
            // Selects distinct tasks at this entry's node code and translates check and node codes
            // into display names. Rows are limited to data dates after the cutoff and to
            // organisations listed for the user in jes_inst_authority.
            String sql="SELECT distinct v.REPORTKEY as REPORT_ID,v.GB_DATA_DT as DATA_DATE, v.REPORTKEY as TASK_TEMPLATE_ID, t.REPORT_NAME as REPORT_NAME, " +
                    "v.GB_ORGANKEY as BANK_ID,case when v.GB_CHECK_STAT='1' then '校验成功' when v.GB_CHECK_STAT='2' then '校验失败' else '未校验' end " +
                    "as VERIFY_STATUS_NAME,case when v.GB_NODE_ID='N01' then '补录' " +
                    " when v.GB_NODE_ID='N02' then '复核' " +
                    " when v.GB_NODE_ID='N03' then '审核' " +
                    " when v.GB_NODE_ID='N04' then '已上报报文修改' end as TASK_STATUS_NAME" +
                    " FROM VI_COT_TRS v join T30_REPORT_FORM t on REPORT_KEY = v.REPORTKEY" +
                    " where v.GB_NODE_ID=? " +
                    "and v.GB_DATA_DT > '"+dataDate+"'" +
                    " and v.GB_ORGANKEY in (select inst_id from jes_inst_authority where user_id = ?) " ;
            // Bind order follows the placeholders: node code first, then userId.
            List<Map<String, Object>> tasksList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql,menu,userId);//获取到的数据集

            // getReportByType empties tasksList while copying its rows.
            List<Map<String, Object>> dataList = getReportByType(flowId, tasksList,"");// 组装任务数据
            // One grid per selected entry, added in the same order as menuList.
            gridList.add(this.initModel(menu,map,dataList,gridMap));
        }
        return gridList;
    }

    /**
     * 组装任务数据,已处理的记录会从tasksList中移除
     * @param flowId
     * @param tasksList
     * @param statusName
     */
    public List<Map<String, Object>> getReportByType(String flowId,List<Map<String, Object>> tasksList,String statusName) {
        // Needs a login with an institution id; a null instId would throw on the equals call
        // below.
        String instId = LoginManager.getLogin().getInstId();
        Iterator<Map<String, Object>> dataIt = tasksList.iterator();
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        while (dataIt.hasNext()) {
            Map<String, Object> m = dataIt.next();
            String status = (String) m.get("INPUT_STATUS");
            if (StringUtil.isNullValue(status)) {
                status = "01";
            }
            Map<String,Object> taskMap = new HashMap<String,Object>();
            // putAll copies every column first. The following puts re-set the same keys and add
            // TASK_TEMPLATE_NAME as an alias of REPORT_NAME.
            taskMap.putAll(m);
            taskMap.put("TASK_TEMPLATE_ID", m.get("TASK_TEMPLATE_ID"));
            taskMap.put("TASK_TEMPLATE_NAME", m.get("REPORT_NAME"));
            taskMap.put("DATA_DATE", m.get("DATA_DATE"));
            // IS_MY_INST is "Y" only when the row's BANK_ID equals the login institution.
            if (instId.equals(m.get("BANK_ID"))) {
                taskMap.put("IS_MY_INST", "Y");
            } else {
                taskMap.put("IS_MY_INST", "N");
            }
            dataList.add(taskMap);
            // Removing through the iterator avoids ConcurrentModificationException, and the list
            // passed in must support remove. Afterwards the caller's list is empty.
            dataIt.remove();
        }
        return dataList;
    }
    /**
     * 按状态分页所有信息
     * @param start ,limit,conditionMap:{inputStatus;queryData;userId}
     */
    public List<Map<String, Object>> getMyReportsByStatus(int start, int limit,Map<String,String> conditionMap) {
        String inputStats = conditionMap.get("inputStatus");
        String queryData = conditionMap.get("queryData");
        String dataParam = JesConfig.getConfigValue("COT.COT_SHOW_DAY", "5");// 显示天数,默认五天
        String dataSql = "";
        // "Y" selects exactly the date one day offset, using an equality test. Otherwise rows must
        // be later than the date offset by COT_SHOW_DAY days; for example, with the default 5 the
        // filter becomes GB_DATA_DT > getOffsetDay(5).
        if("Y".equals(queryData)){//前一天
            dataParam = DateUtil.getOffsetDay(1);
            dataSql = " and v.GB_DATA_DT = ? ";
        }else{//近N日
            dataParam =DateUtil.getOffsetDay(Integer.parseInt(dataParam));
            dataSql = " and v.GB_DATA_DT > ? ";
        }
        String userId = conditionMap.get("userId");//用户ID
        // dataSql sits between the node filter and the organisation filter, so the bind order
        // inputStatus, date, userId lines up with the placeholders.
        String sql="SELECT distinct v.REPORTKEY as REPORT_ID,v.GB_DATA_DT as DATA_DATE,v.REPORTKEY as TASK_TEMPLATE_ID, t.REPORT_NAME as REPORT_NAME,  " +
                "v.GB_ORGANKEY as BANK_ID,case when v.GB_CHECK_STAT='1' then '校验成功' when v.GB_CHECK_STAT='2' then '校验失败' else '未校验' end " +
                "as VERIFY_STATUS_NAME,case when v.GB_NODE_ID='N01' then '补录' " +
                " when v.GB_NODE_ID='N02' then '复核' " +
                " when v.GB_NODE_ID='N03' then '审核' " +
                " when v.GB_NODE_ID='N04' then '已上报报文修改' end as TASK_STATUS_NAME" +
                " FROM VI_COT_TRS v join T30_REPORT_FORM t on REPORT_KEY = v.REPORTKEY" +
                " where v.GB_NODE_ID=? "
                 +dataSql+ " and v.GB_ORGANKEY in (select inst_id from jes_inst_authority where user_id = ?) " ;
        List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(
                sql,  inputStats, dataParam,userId);
        return list;
    }
    /**
     * 按状态分页所有信息数量
     * @param start ,limit,conditionMap:{inputStatus;queryData;userId}
     */
    public int getMyReportsByStatusCount(int start, int limit,Map<String,String> conditionMap) {
        String inputStats = conditionMap.get("inputStatus");
        String queryData = conditionMap.get("queryData");
        String dataParam = JesConfig.getConfigValue("COT.COT_SHOW_DAY", "5");// 显示天数,默认五天
        String dataSql = "";
        if("Y".equals(queryData)){//前一天
            dataParam = DateUtil.getOffsetDay(1);
            dataSql = " and v.GB_DATA_DT = ? ";
        }else{//近N日
            dataParam =  DateUtil.getOffsetDay(Integer.parseInt(dataParam));
            dataSql = " and v.GB_DATA_DT > ? ";
        }
        String userId = conditionMap.get("userId");//用户ID
        // Wraps the task select in count(*), using the same date choice and bind order as
        // getMyReportsByStatus.
        String sql="select count(*) from (SELECT v.REPORTKEY as REPORT_ID,v.REPORTKEY as TASK_TEMPLATE_ID, t.REPORT_NAME as REPORT_NAME, v.GB_DATA_DT as DATA_DATE, " +
                "v.GB_ORGANKEY as BANK_ID,case when v.GB_CHECK_STAT='1' then '校验成功' when v.GB_CHECK_STAT='2' then '校验失败' else '未校验' end " +
                "as VERIFY_STATUS_NAME,case when v.GB_NODE_ID='N01' then '补录' " +
                " when v.GB_NODE_ID='N02' then '复核' " +
                " when v.GB_NODE_ID='N03' then '审核' " +
                " when v.GB_NODE_ID='N04' then '已上报报文修改' end as TASK_STATUS_NAME" +
                " FROM VI_COT_TRS v join T30_REPORT_FORM t on REPORT_KEY = v.REPORTKEY" +
                " where v.GB_NODE_ID=? "
                +dataSql +" and v.GB_ORGANKEY in (select inst_id from jes_inst_authority where user_id = ?)) a " ;
        int count = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql,Integer.class,
                inputStats, dataParam,userId);
        return count;
    }

    /**
     * 获取我的任务信息栏信息
     */
    public List<Map<String, Object>> getMyTaskTotalInfo(Map<String, String> conditionMap){
        // Totals cover only the date one day offset.
        String date = DateUtil.getOffsetDay(1);
        String ssId = "COT";
        String userId = conditionMap.get("userId");
        // Counts rows on that date whose node code is the DICT_VALUE of a COT_MYTASKS_MENU
        // dictionary entry the user holds MENU authority for. The row's organisation must also be
        // one the user is authorised for in COT.
        String sql = "SELECT COUNT(1) as CT FROM vi_cot_trs WHERE GB_DATA_DT=? AND EXISTS " +
                "(SELECT 1 FROM jes_dictionary d " +
                "\tJOIN jes_res_authority ra ON d.SS_ID = ra.SS_ID AND d.DICT_KEY = ra.RES_IMP_ID AND RES_ID = 'MENU' " +
                "\tAND ra.USER_ID=? WHERE d.DICT_TYPE LIKE '" + ssId+"_MYTASKS_MENU' " +
                "\tAND d.SS_ID=? and DICT_VALUE = GB_NODE_ID)" +
                " AND GB_ORGANKEY in (SELECT INST_ID FROM jes_inst_authority WHERE USER_ID=? and SS_ID=?)";
        // Parameters follow placeholder order: date, userId, ssId, userId, ssId.
        List<Map<String,Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, date,userId,ssId,userId,ssId);
        // A COUNT query returns a single row, so index 0 exists; SS_ID is added to it for the
        // caller.
        list.get(0).put("SS_ID", ssId);//返回值处理一下
        return list;
    }

}
