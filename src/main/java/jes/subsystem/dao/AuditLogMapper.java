package jes.subsystem.dao;

import org.springframework.stereotype.Repository;

/**
 * 审计日志（本子系统只注入，不调用）
 */
@Repository
public class AuditLogMapper {
}
