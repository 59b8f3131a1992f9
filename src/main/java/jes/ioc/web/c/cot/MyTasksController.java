/*
 * Returns a page of the logged-in user's reports filtered by input status, together with a total
 * count. Before calling MyTasksService it adds the user id and institution id from LoginManager to
 * the request filters.
 */
package jes.ioc.web.c.cot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.s.cot.MyTasksService;
import jes.pub.runtime.LoginManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 我的任务
 * 
 */
@Controller
public class MyTasksController {

	@Autowired
	private MyTasksService myTasksService;

	
	
	
	/**
	 * 根据状态查看我的报表
	 * @param start
	 * @param limit
	 * @param conditionMap 状态条件的键为“inputStatus”
	 * 
	 * @return 把报表列表datas、分页总条数total放在Map后返回
	 */
	@RequestMapping(value = "getMyReportsByStatus.ajax", params = "f=COT.R0109")
	@ResponseBody
	public HashMap<String, Object> getMyReportsByStatus(@RequestParam(value = "start") int start,
			@RequestParam(value = "limit") int limit, @RequestParam Map<String, String> conditionMap) {

		
		conditionMap.put("userId", LoginManager.getLogin().getUserId());
		conditionMap.put("instId", LoginManager.getLogin().getInstId());
		// Adds the status value as a key mapped to itself. For example, inputStatus=2 yields an
		// extra entry 2 → 2.
		conditionMap.put(conditionMap.get("inputStatus"), conditionMap.get("inputStatus"));

		List<Map<String, Object>> reportStatusList;
		
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		reportStatusList = myTasksService.getMyReportsByStatus(start, limit, conditionMap);
		// The count call also receives start and limit. Both calls see the userId and instId added
		// above.
		int count = myTasksService.getMyReportsByStatusCount(start, limit, conditionMap);
		result.put("datas", reportStatusList);
		result.put("total", count);

		return result;
	}	
	
	
}
