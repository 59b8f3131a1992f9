/*
 * Declares two subsystem queries that each take a map of string conditions and return rows as
 * column-name maps.
 */
package jes.pub.model;

import java.util.List;
import java.util.Map;

/**
 * 平台首页“我的任务”调用的子系统服务
 */
public interface MyTasksServiceModel {

	List<Map<String, Object>> getMyTasksContent(Map<String, String> conditionMap);

	List<Map<String, Object>> getMyTaskTotalInfo(Map<String, String> conditionMap);
}
