/*
 * Reads the login details that sign-in placed in the current request's HTTP session. getLogin
 * finds the session through Spring's thread-bound request attributes, so it only works on a thread
 * serving a request. Login and User read the session attributes on each call rather than holding
 * copies.
 */
package jes.pub.runtime;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前请求的登录用户：登录时放进 HTTP 会话的 userId、instId、realAdmin
 */
public class LoginManager {

	/** 未登录时为 null */
	public static Login getLogin() {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		// getSession(false) avoids creating a session for a visitor who has none.
		HttpSession session = attributes == null ? null : attributes.getRequest().getSession(false);
		// A session without userId counts as not logged in.
		if (session == null || session.getAttribute("userId") == null) {
			return null;
		}
		return new Login(session);
	}

	public static String getUserId() {
		// Requires a logged-in request, because the result of getLogin is used without a null
		// check.
		return getLogin().getUserId();
	}

	public static class Login {
		private final HttpSession session;

		Login(HttpSession session) {
			this.session = session;
		}

		public String getUserId() {
			return (String) session.getAttribute("userId");
		}

		public String getInstId() {
			return (String) session.getAttribute("instId");
		}

		/** 用户会话中的属性 */
		public Object getAttribute(String name) {
			return session.getAttribute(name);
		}

		public User getUser() {
			// Only the exact string Y marks a real admin; a lower-case y or a missing attribute
			// gives false.
			return new User("Y".equals(session.getAttribute("realAdmin")));
		}
	}

	public static class User {
		private final boolean realAdmin;

		User(boolean realAdmin) {
			this.realAdmin = realAdmin;
		}

		public boolean isRealAdmin() {
			return realAdmin;
		}
	}
}
