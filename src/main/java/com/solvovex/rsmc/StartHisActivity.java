/*
 * Logs the most recently signed-in local user into the server, then fetches that user's
 * identification history and hands it to HisActivity. onCreate opens the local database and loads
 * the server address, then startLogin reads the newest userinfo row and posts a userLogin request.
 * The shared handler receives each reply and branches on its fnId: on login success it stores
 * sessionId and calls queryHis. The history reply becomes three parallel string arrays placed on
 * the intent that queryHis created, and that intent is then started. Any failure shows a dialog
 * whose two buttons both close the activity.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solvovex.rsmc.http.HttpConnectionUtils;
import com.solvovex.rsmc.http.HttpHandler;
import com.solvovex.rsmc.setting.SettingData;
import com.solvovex.rsmc.util.Md5PwdEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartHisActivity extends Activity {
	/**
	 * Set to the latest created instance in onCreate and never cleared here.
	 */
	public static StartHisActivity instance = null;

	private String serverAddr;
	private Intent intent = null;
	private String sessionId = null;
	private String username;
	/**
	 * Sent as sysCode on every request. It is overwritten from the rqlb column whenever querySfzhm
	 * finds a row, and otherwise keeps its previous value, starting at "0".
	 */
	private String rqlb = "0";
	MyDatabaseHelper dbHelper;
	/**
	 * Receives the replies to both requests posted through postToServer, so the login and history
	 * calls share this handler as well as the sessionId and intent fields; succeed gets the raw
	 * response body.
	 */
	private Handler handler = new HttpHandler(this) {
		protected void succeed(String msg) {
			try {
				JSONObject mJsonObject = JSONObject.parseObject(msg);
				String fnId = mJsonObject.getString("fnId");
				JSONObject data = mJsonObject.getJSONObject("data");
				int respCode = data.getIntValue("respCode");
				data.getIntValue("isReUpload");
				String respMsg = data.getString("respMsg");
				JSONObject respData = data.getJSONObject("respData");
				Log.e("respMsg", respMsg + respCode);

				if (fnId.equals("userLogin")) {
					if (respCode == 0) {
						 // Must be stored before queryHis runs, because postToServer copies
						 // sessionId into the request head; during the login request it is still
						 // null.
						 sessionId = respData.getString("sessionId");
						 queryHis();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								StartHisActivity.this);
						builder.setMessage(respMsg);
						builder.setTitle("错误提示");
						builder.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										StartHisActivity.this.finish();
									}
								});

						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										StartHisActivity.this.finish();
									}
								});
						builder.create().show();
						Log.e("ZDX", fnId + ":" + respCode + ":" + respMsg);
					}
				} else if (fnId.equals("getIdentifyList")) {// 获得认证列表
					if (respCode == 0) {
						JSONArray list = respData.getJSONArray("list");
						// Parallel arrays indexed by list position: entry i of rzrq, rzjg and htjg
						// all describe the same record.
						long rzsj[] = new long[list.size()];
						String rzrq[] = new String[list.size()];
						String[] rzjg = new String[list.size()];
						String[] htjg = new String[list.size()];
						if (list.size() > 0) {
							for (int i = 0; i < list.size(); i++) {
								JSONObject jobj = (JSONObject) list.get(i);
								rzsj[i]=jobj.getLongValue("identifyTime");
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								// identifyTime is read as epoch milliseconds and formatted in the
								// device's default time zone.
								rzrq[i] = sdf.format(new Date(rzsj[i])); // 认证时间
								int rzjg1 = jobj.getInteger("identifyResult");
								// Only the value 1 counts as success; 0, 2 or any other number
								// becomes the failure text, and liveResult below follows the same
								// rule.
								if (rzjg1 == 1) {
									rzjg[i] = "成功";
								} else {
									rzjg[i] = "失败";
								}
								int htjg1 = jobj.getInteger("liveResult");
								if (htjg1 == 1) {
									htjg[i] = "成功";
								} else {
									htjg[i] = "失败";
								}

							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									StartHisActivity.this);
							builder.setMessage("您还没有没有认证历史记录");
							builder.setTitle("温馨提示");
							builder.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											StartHisActivity.this.finish();
										}
									});

							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											StartHisActivity.this.finish();
										}
									});
							builder.create().show();
							// Returning here keeps the history screen from opening with empty
							// arrays.
							return;
						}

						// intent is the HisActivity intent that queryHis created before posting,
						// so these extras land on the screen about to be started; note that the
						// formatted date strings in rzrq go under the key rzsj.
						intent.putExtra("rzsj", rzrq);
						intent.putExtra("rzjg", rzjg);
						intent.putExtra("htjg", htjg);
						showResult();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								StartHisActivity.this);
						builder.setMessage(respMsg);
						builder.setTitle("温馨提示");
						builder.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										StartHisActivity.this.finish();
									}
								});

						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										StartHisActivity.this.finish();
									}
								});
						builder.create().show();
						Log.e("ZDX", fnId + ":" + respCode + ":" + respMsg);
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed reply is reported the same way as a network failure, with a null
				// message.
				connectError(null);
			}
		}

		protected void connectError(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					StartHisActivity.this);
			builder.setMessage("网络连接失败");
			builder.setTitle("异常提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							StartHisActivity.this.finish();
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							StartHisActivity.this.finish();
						}
					});
			builder.create().show();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opening a readable database here creates or upgrades it before startLogin queries
		// userinfo.
		dbHelper = new MyDatabaseHelper(this, "sixxcx.db3",
                1);
        dbHelper.getReadableDatabase();
		SettingData setting = SettingData.getInstance();
		setting.updateData(this);
		serverAddr = setting.getServerAddr();
		instance = this;
		// Kept only until queryHis replaces it with the HisActivity intent.
		intent = this.getIntent();
		startLogin();
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}
	private void showResult() {		
		startActivity(intent);
	}

	/**
	 * 向服务器发送数据拼装通用部分
	 * 
	 * @param fnId
	 *            功能号
	 * @param data
	 *            data部分
	 */
	public void postToServer(String fnId, JSONObject data)
			throws JSONException {
		// Wraps data in an envelope of head, fnId, sysCode, data and sign, serializes it and posts
		// it asynchronously; the reply arrives on handler, not as a return value.
		JSONObject postData = new JSONObject();

		// 以下部分是固定的
		JSONObject head = new JSONObject();
		head.put("sessionId", sessionId);
		head.put("terminalId", "AADDSSS");
		head.put("terminalType", "10010");
		head.put("terminalVersion", "20150430");
		head.put("sysType", "windows8");
		head.put("sysVersion", "windows8");
		head.put("userId", "admin");
		head.put("portalVersion", "1.0");
		head.put("invokeTime", "135049293230");
		postData.put("head", head);
		postData.put("fnId", fnId);
		postData.put("sysCode", rqlb);

		postData.put("data", data);

		postData.put("sign", "1");
		new HttpConnectionUtils(handler).post("http://" + serverAddr
				+ "/ws/services/MainServlet?wsdl", postData.toString());
	}

	public String querySfzhm(SQLiteDatabase sqliteDatabase) {
		Cursor c = sqliteDatabase
				.rawQuery(
						"select * from userinfo  order by logontime desc",
						new String[] {});

		// Only the first row, the one with the latest logontime, is used; any later rows are
		// ignored.
		if (c.moveToFirst()) {

			int usernameCol = c.getColumnIndex("username");
			int rqlbCol=c.getColumnIndex("rqlb");

			username = c.getString(usernameCol);
			rqlb= c.getString(rqlbCol);

		}
		else {
			// With an empty table the empty string is returned and sent as idCard, while rqlb
			// stays unchanged.
			username = "";

		}
		c.close();

		return username;

		}
	 

	/**
	 * 登录系统
	 */
	public void startLogin() {
		String sfzhm;
		try {
			JSONObject data = new JSONObject();
			
			sfzhm = querySfzhm(dbHelper.getReadableDatabase()); 
			
			String pass = "111111";
			// The fixed password is hashed with Md5PwdEncoder before it is placed in the request.
			data.put("password", new Md5PwdEncoder().encodePassword(pass));
			data.put("idCard", sfzhm);
			postToServer("userLogin", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
    public void queryHis(){
    	String sfzhm;
		try {
			JSONObject data = new JSONObject();
			// Reads the same newest userinfo row again, so idCard and sysCode match the values
			// used for login.
			sfzhm= querySfzhm(dbHelper.getReadableDatabase()); 
			data.put("idCard", sfzhm);
			// Only the first page of up to eight records is requested; older records are not
			// fetched.
			data.put("pageNo", "1");
			data.put("pageSize", "8");
			intent = new Intent(this, HisActivity.class);
			postToServer("getIdentifyList", data);		
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

}
    
}
