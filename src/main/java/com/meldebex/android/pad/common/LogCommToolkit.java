/*
 * Maps integer indices to fixed action names and holds a base action URL built from a system
 * property.
 */
package com.meldebex.android.pad.common;

public class LogCommToolkit {

	public static String urlBase = System.getProperty("meldebex.server", "http://mobilelog.example") + "/action/";

	/*
	 * 对应页名item 1)产品tab：product 2)新闻tab：article 3)报价tab：price 4)经销商tab：seller
	 */
	private static String[] prefixTable = null;

	/**
	 * The table is filled on first use; indices 0 to 50 return their name and anything else,
	 * including negatives, returns "" rather than throwing. For example 9 gives "product_bseries"
	 * and 51 gives "".
	 */
	public static String getPrefix(int idx) {
		if (prefixTable == null) {
			initTable();
		}
		if (idx >= 0 && idx < prefixTable.length) {
			return prefixTable[idx];
		} else {
			return "";
		}
	}

	private static void initTable() {
		// The size must stay one more than the highest index assigned below, or the last
		// assignment throws.
		prefixTable = new String[51];

		// Indices 0 to 4 are the top-level names; the prefixed groups follow as product 5 to 22,
		// article 23 to 31, price 32 to 36, seller 37 to 40, tool 41 to 49, then my_collect at 50.
		prefixTable[0] = "product";
		prefixTable[1] = "article";
		prefixTable[2] = "price";
		prefixTable[3] = "seller";
		prefixTable[4] = "tool";
		prefixTable[5] = "product_sign";
		prefixTable[6] = "product_price";
		prefixTable[7] = "product_level";
		prefixTable[8] = "product_bseries_list";
		prefixTable[9] = "product_bseries";
		prefixTable[10] = "product_bseries_pic";
		prefixTable[11] = "product_bseries_param";
		prefixTable[12] = "product_bseries_price";
		prefixTable[13] = "product_bseries_seller";
		prefixTable[14] = "product_bseries_dianping";
		prefixTable[15] = "product_bseries_oil";
		prefixTable[16] = "product_bseries_news";
		prefixTable[17] = "product_auto";
		prefixTable[18] = "product_bseries_focus";
		prefixTable[19] = "product_auto_price";
		prefixTable[20] = "product_auto_seller";
		prefixTable[21] = "product_auto_map";
		prefixTable[22] = "product_auto_phone";
		prefixTable[23] = "article_hangqing";
		prefixTable[24] = "article_news";
		prefixTable[25] = "article_daogou";
		prefixTable[26] = "article_pingce";
		prefixTable[27] = "article_hangqing_changecity";
		prefixTable[28] = "article_news_changecity";
		prefixTable[29] = "article_daogou_changecity";
		prefixTable[30] = "article_pingce_changecity";
		prefixTable[31] = "article_detail";
		prefixTable[32] = "price_bseries";
		prefixTable[33] = "price_auto";
		prefixTable[34] = "price_seller";
		prefixTable[35] = "price_map";
		prefixTable[36] = "price_phone";
		prefixTable[37] = "seller_bseries";
		prefixTable[38] = "seller_detail";
		prefixTable[39] = "seller_map";
		prefixTable[40] = "seller_phone";
		prefixTable[41] = "tool_login";
		prefixTable[42] = "tool_register";
		prefixTable[43] = "tool_xiche";
		prefixTable[44] = "tool_mm";
		prefixTable[45] = "tool_login_submit";
		prefixTable[46] = "tool_login_success";
		prefixTable[47] = "tool_register_submit";
		prefixTable[48] = "tool_register_success";
		prefixTable[49] = "tool_compare";
		prefixTable[50] = "my_collect";
	}
}
