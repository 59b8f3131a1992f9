/*
 * Gives every web test the application context, a MockMvc built again for each test, one mock
 * session shared by all requests within a test, and the JdbcTemplate that JdbcSupportDAO holds
 * statically. Before each test the listed tables are emptied, along with every dictionary row
 * outside the COT_MYTASKS_MENU type. After each test the thread's request binding is cleared.
 * Subclasses sign in, seed rows with insert, and then drive URLs through perform, screen or json.
 */
package jes.ioc;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The real XML context over a database of the tests' own; each test starts with no data but the configuration rows.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/cot-servlet.xml")
public abstract class WebTestBase {
	/**
	 * Computed once when the class loads, not once per test.
	 */
	protected static final String YESTERDAY = DateUtil.getOffsetDay(1);
	@Autowired
	protected WebApplicationContext wac;
	protected MockMvc mvc;
	/**
	 * JUnit 4 creates a new instance for each test method, so a sign-in only carries over within a
	 * single test.
	 */
	protected MockHttpSession session = new MockHttpSession();
	protected JdbcTemplate db;

	@Before
	public void cleanDatabase() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
		// This comes from the static holder rather than from injection; it is set when the context
		// wires JdbcSupportDAO, and the context is already loaded by the time this method runs.
		db = JdbcSupportDAO.getJdbcTemplate();
		// Rows are deleted rather than tables dropped, so the schema stays in place. Tables not
		// listed here, such as COT_FROMTABRELATION or tables a test creates, keep their rows
		// between tests, so a test that adds to them has to remove those rows itself.
		for (String table : Arrays.asList("JES_INST", "JES_INST_AUTHORITY", "JES_RES_AUTHORITY", "VI_COT_TRS",
				"T30_REPORT_FORM", "T30_REPORT_COLS", "T30_CHECK_RESULT", "T3R_TASK_IMP", "T3R_ORGAN_SUBMIT", "T3R_FAL_MTS",
				"COT_ILLEGAL_RECORD", "COT_ILLEGAL_DETAILS", "WANG_PRODUCT", "WANG_PROINCEPTRAISE", "WANG_PRO_CAPITAL_RAISE")) {
			db.update("delete from " + table);
		}
		// Only the COT_MYTASKS_MENU rows survive; a test that needs any other dictionary entries
		// inserts them.
		db.update("delete from JES_DICTIONARY where DICT_TYPE<>'COT_MYTASKS_MENU'");
	}

	@After
	public void unbindRequest() {
		// Removes the binding that signIn made, so that a later test on the same thread does not
		// pick up this test's session.
		RequestContextHolder.resetRequestAttributes();
	}

	/** signs in through the stand-in, and binds the session to this thread as a request would */
	protected void signIn(String userId, String instId, String realAdmin) throws Exception {
		// The sign-in request runs first, so the shared session already holds the user before it
		// is bound.
		perform(get("/signIn.do").param("userId", userId).param("instId", instId).param("realAdmin", realAdmin));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(session);
		// Service beans that are called directly, without a request, see the signed-in session
		// through RequestContextHolder.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	protected MockHttpServletResponse perform(MockHttpServletRequestBuilder request) throws Exception {
		// Fails the test on any status other than 200, including for requests that report their
		// errors in the body.
		return mvc.perform(request.session(session)).andExpect(status().isOk()).andReturn().getResponse();
	}

	/** the script a screen puts in the nojsp page */
	protected String screen(MockHttpServletRequestBuilder request) throws Exception {
		// A redirect or any view other than nojsp fails here; the page script is read from the
		// model key content.
		ModelAndView page = mvc.perform(request.session(session)).andExpect(status().isOk()).andReturn().getModelAndView();
		assertEquals("nojsp", page.getViewName());
		return (String) page.getModel().get("content");
	}

	/** GET url with name/value pairs, answered with JSON */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> json(String url, String... params) throws Exception {
		MockHttpServletRequestBuilder request = get(url);
		// params alternates names and values, so its length must be even.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		// Jackson reads small JSON integers as Integer, which is why subclasses compare counts
		// against int literals.
		return new ObjectMapper().readValue(perform(request).getContentAsString(), Map.class);
	}

	protected void insert(String table, Object... values) {
		// Binds one placeholder per value, so values must follow the table's columns in their
		// declared order; a null value is stored as SQL NULL.
		db.update("insert into " + table + " values (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
	}
}
