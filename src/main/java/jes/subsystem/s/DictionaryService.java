/*
 * Reads one type of data dictionary from JES_DICTIONARY into an ordered map keyed by dictionary
 * key. The constructor stores the newest instance in a static field. This lets code outside Spring
 * reach the bean through getInstance, which returns null until Spring has built it.
 */
package jes.subsystem.s;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 数据字典（表 JES_DICTIONARY）
 */
@Service
public class DictionaryService {
	private static DictionaryService instance;

	public DictionaryService() {
		instance = this;
	}

	public static DictionaryService getInstance() {
		return instance;
	}

	/**
	 * 某类字典：字典键 → {value, valueEx, keyDesc, SS_ID}
	 */
	public Map<String, Map<String, String>> getDictMapFromCache(String dictType) {
		// Every call queries the database; nothing is cached here.
		List<Map<String, Object>> rows = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select SS_ID,DICT_KEY,DICT_VALUE,DICT_VALUE_EX,KEY_DESC from JES_DICTIONARY where DICT_TYPE=? order by DICT_KEY",
				dictType);
		Map<String, Map<String, String>> dict = new LinkedHashMap<String, Map<String, String>>();
		for (Map<String, Object> row : rows) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("value", (String) row.get("DICT_VALUE"));
			item.put("valueEx", (String) row.get("DICT_VALUE_EX"));
			item.put("keyDesc", (String) row.get("KEY_DESC"));
			item.put("SS_ID", (String) row.get("SS_ID"));
			// LinkedHashMap keeps the DICT_KEY order of the query; a key that appears under
			// several subsystems keeps the values of the last row.
			dict.put((String) row.get("DICT_KEY"), item);
		}
		return dict;
	}
}
