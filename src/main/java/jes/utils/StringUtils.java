package jes.utils;

/**
 * 平台的 StringUtils 即 commons-lang3 的 StringUtils
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
