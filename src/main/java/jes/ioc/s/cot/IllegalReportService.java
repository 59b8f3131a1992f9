/*
 * Pulls COT illegal-report CSV files from each organ's FTP/SFTP server into a local folder, then
 * loads them into COT_ILLEGAL_RECORD and COT_ILLEGAL_DETAILS. run gets per-organ connection
 * settings from getOrganMtsSetting, lists the remote report folder, and passes each subfolder to
 * downloadPackage, which guards the download with a Token.lock in that remote folder. run then
 * walks the local folder named by COT.COT_ILLEGAL_REPORT, the same one downloadPackage writes
 * into, and imports each CSV not yet recorded.
 */
package jes.ioc.s.cot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.fal.common.MtsUtil;
import jes.ioc.dao.fal.MtsSettingDAO;
import jes.ioc.entity.fal.MtsSetting;
import jes.pub.runtime.JesConfig;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;
import jes.utils.FileUtil;
import jes.utils.FtpMtsUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.stereotype.Service;

@Service
public class IllegalReportService extends jes.pub.runtime.Runnable{
	private static final Logger logger = Logger.getLogger(IllegalReportService.class);
	@Autowired
	private MtsSettingDAO	mtsSettingMapper;
	@Override
	public void run(String taskConfig) {
		Map<String, MtsSetting> mtsSettingMap = getOrganMtsSetting();
		String InterfaceFile = JesConfig.getConfigValue("COT.InterfaceFile","InterfaceFile");
		String ReciveFile = JesConfig.getConfigValue("COT.ReciveFile","ReciveFile");
		String organFile = JesConfig.getConfigValue("COT.B000101","B000101");
		String CTOBFile = JesConfig.getConfigValue("COT.CTOB","CTOB");
		// The four configured names joined with '/', used as the same remote path on every organ's
		// server.
		String illegalPath = InterfaceFile+"/"+ReciveFile+"/"+organFile+"/"+CTOBFile;
		for (Map.Entry<String, MtsSetting> entry : mtsSettingMap.entrySet()) {
			MtsSetting mtsSetting = entry.getValue();
			FtpMtsUtil ftpMtsUtil = new FtpMtsUtil(mtsSetting.getIpaddress(),
					Integer.parseInt(mtsSetting.getPort()), mtsSetting.getConnusername(),
					mtsSetting.getConnpass(), mtsSetting.getConnmodule());
			try {
				ftpMtsUtil.connect();
				// Each value of the returned map is treated as a subfolder name under illegalPath;
				// the keys are not used.
				Map<String, String>  fileMap = ftpMtsUtil.getFtpFile(illegalPath);
				for (Map.Entry<String, String> path : fileMap.entrySet()) {
					String illegalPathN = illegalPath+"/"+path.getValue();
					if(mtsSetting!=null && mtsSetting.getIpaddress()!=null){
						downloadPackage(mtsSetting, illegalPathN);
					}
			    }
			} catch (Exception e) {
				logger.error("获取文件夹失败",e);
			}
		}
		// The import phase reads the local copy: this is the folder downloadPackage saves into and
		// where it creates its local Token.lock.
		String hostPath = JesConfig.getConfigValue("COT.COT_ILLEGAL_REPORT", "");
		List<String> hostPathList = FileUtil.listFiles(hostPath);
		String sql = null;
		String sqlFileName = null;
		for (String illegalPathN : hostPathList) {
			List<String> illegalPathList = FileUtil.listFiles(illegalPathN);
			// The local Token.lock made by downloadPackage sits beside the subfolders, so it is
			// skipped.
			if(illegalPathN.endsWith("Token.lock")){
				continue;
			}
			for (String illegalName : illegalPathList) {
				if(illegalName.endsWith(".CSV") || illegalName.endsWith(".csv")){
					final List<String[]> arrList = new ArrayList<String[]>();
					// The last 20 characters of the full path are the file key in both tables, so
					// paths ending in the same 20 characters count as one file; a path shorter
					// than 20 characters throws.
					String illegalRecord = illegalName.substring(illegalName.length()-20, illegalName.length());
					sql = "insert into COT_ILLEGAL_DETAILS (CERT_TYPE_CODE,PTY_COUNTRY_CODE,ID_CODE,FILE_NAME)"
							+ "values(?,?,?,?)";
					sqlFileName = illegalRecord;
					String countSql = "select count(1) from COT_ILLEGAL_RECORD where FILE_NAME = ?";
		            int dataTotal = JdbcSupportDAO.getJdbcTemplate().queryForInt(countSql, illegalRecord);
		            // A file already in COT_ILLEGAL_RECORD was imported before and is skipped, so
		            // reruns do not duplicate detail rows.
		            if (dataTotal > 0) {
		                continue;
		            }
					try {
						FileInputStream fileReader = new FileInputStream(illegalName);
						BufferedReader br = new BufferedReader(new InputStreamReader(fileReader, "UTF-8"));
						String line = "";
						String[] arrs = null;
						int i = 0;
						int record = 0;
						while ((line = br.readLine()) != null) {
							i++;
							// the first line holds the record count of the file
							if(i==1){
								record = Integer.parseInt(line);
								String recordSql = "insert into COT_ILLEGAL_RECORD (FILE_NAME,STORAGE_DATE,DATA_TOTAL) values (?,?,?)";
								// The record row is written before any detail row, so the file
								// counts as imported even if later reading fails.
								JdbcSupportDAO.getJdbcTemplate().update(recordSql, illegalRecord, DateUtil.getTodayYYYYMMDD(), String.valueOf(record));
								continue;
							}
							// A line exactly equal to END closes the data; later lines are
							// ignored.
							if(line.equals("END")){
								break;
							}
							// split drops trailing empty fields and copyOf pads with null or
							// truncates, so "A,B," gives [A, B, null] and "A,B,C,D" gives [A, B,
							// C].
							arrs = Arrays.copyOf(line.split(","), 3);// 缺少的字段为空
							arrList.add(arrs);
						}
						br.close();
						fileReader.close();
					} catch (FileNotFoundException e) {
						logger.error("获取文件失败",e);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						logger.error("文件读取有误",e);
					} 
				// Runs even after a read error, inserting whatever rows were collected, each
				// tagged with the same 20-character key as its record row.
				final String batchFileName = sqlFileName;
				JdbcSupportDAO.getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter(){
					@Override
					public void setValues(PreparedStatement ps, int i) throws SQLException {
						ps.setString(1, arrList.get(i)[0]);
						ps.setString(2, arrList.get(i)[1]);
						ps.setString(3, arrList.get(i)[2]);
						ps.setString(4, batchFileName);
					}
					@Override
					public int getBatchSize() {
						return arrList.size();
					}
				});
				}
			}
		}
	}

	/**
	 * Maps each organ code that has a COT submit entry with a matching MTS entry to its COT
	 * connection settings; a code returned twice keeps the last lookup.
	 */
	private Map<String, MtsSetting> getOrganMtsSetting() {
		Map<String, MtsSetting> organMap = new HashMap<String, MtsSetting>();
		String sql = "select S.OBJCODE from T3R_ORGAN_SUBMIT S,T3R_FAL_MTS M where S.OBJCODE=M.OBJCODE and ss_id= 'COT'";
		List<Map<String, Object>> organList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
		for (Map<String, Object> map : organList) {
			String organCode = StringUtil.convertToStr(map.get("OBJCODE"));
			MtsSetting mtsSetting= mtsSettingMapper.getMtsSettingByOrg(organCode, "COT");
			organMap.put(organCode, mtsSetting);
		}
		return organMap;
	}
	/**
	 * Downloads one remote subfolder into a local folder under COT.COT_ILLEGAL_REPORT while
	 * holding a Token.lock in the remote folder; it returns null on every path, so it is used only
	 * for its side effects.
	 */
	private Map<String, List<String>> downloadPackage(MtsSetting mtsSetting,String illegalPathN) {
		Map<String, List<String>> fileNameslist = new HashMap<String, List<String>>();
		boolean isTokenpath =false;
		String feedbackPath = JesConfig.getConfigValue("COT.COT_ILLEGAL_REPORT", "");
		MtsUtil mtsUtil = new MtsUtil(mtsSetting);
		try {
			try {
				mtsUtil.connect();
			} catch (Exception e) {
				logger.error("ftp/sftp连接失败", e);
				return null;
			}
			// An existing lock means the folder is in use, so nothing is downloaded; the finally
			// block still disconnects.
			if(mtsUtil.isHaveTokenlock(illegalPathN)){
				logger.error("COT子系统存在令牌Token.lock");
				return null;
			}
			// place a Token.lock in the remote directory while downloading
			File file = new File(feedbackPath+"/"+"Token.lock"); 
			mtsUtil.createTokenFile(file);
			mtsUtil.disconnect();
			mtsUtil.connect();
			mtsUtil.uploadTokenlock(illegalPathN, mtsSetting.getFile_path()+"/"+"Token.lock");
			mtsUtil.disconnect();
			// From here on the remote lock exists, so the finally block deletes it whatever fails
			// afterwards.
			isTokenpath = true;
			// The local folder is named by the last 7 characters of the remote path, e.g.
			// .../CTOB/AB12345 saves into feedbackPath/AB12345; mkdir creates only that last
			// level.
			String savePath = feedbackPath+"/"+illegalPathN.substring(illegalPathN.length()-7, illegalPathN.length());
			File saveFile = new File(savePath);
			if(!saveFile.exists()){
				saveFile.mkdir();
			}
			mtsUtil.connect();
			mtsUtil.downloadFile(illegalPathN, savePath);
		} catch (Exception e) {
			logger.error("下载失败。");
		} finally {
			try {
				// Deletes only a lock this call uploaded, never one that was already there.
				if (isTokenpath) {
					mtsUtil.disconnect();
					mtsUtil.connect();
					List<String> listFile = new ArrayList<String>();
					listFile.add(illegalPathN + "/" + "Token.lock");
					mtsUtil.deleteFile(listFile);
				}
				mtsUtil.disconnect();
			} catch (Exception e) {
				logger.error("删除令牌失败。");
				return null;
			}
		}
		return null;
	}
}
