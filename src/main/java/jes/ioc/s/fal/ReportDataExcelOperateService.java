package jes.ioc.s.fal;

/**
 * 报表数据 Excel 操作（本子系统只在日志中引用）
 */
public class ReportDataExcelOperateService {
}
