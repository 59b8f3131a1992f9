/*
 * Carries a menu identifier, readable through getMenuId.
 */
package jes.pub.entity;

/**
 * 菜单定义（平台登录时缓存在会话中）
 */
public class MenuDefine {
	private String menuId;

	public String getMenuId() {
		return menuId;
	}
}
