/*
 * Shows the outcome of a face capture and runs a chain of JSON requests to a server for face
 * comparison. onCreate reads the liveness result and snapshot data from the Intent, decodes the
 * snapshot image into both image views, and keeps its string in strImage for later uploads.
 * Pressing btRecog starts the chain: startLogin posts userLogin, and the shared handler reacts to
 * each reply by fnId, saving sessionId, sysNo and batchId into fields before it posts the next
 * step (ifCanIdentify, then backendRecognize, then completeIdentify). Every request goes through
 * postToServer, which wraps the body in an envelope whose head carries the current sessionId.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aeye.android.facerecog.uitls.BitmapUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solvovex.rsmc.http.HttpConnectionUtils;
import com.solvovex.rsmc.http.HttpHandler;
import com.solvovex.rsmc.setting.SettingData;
import com.solvovex.rsmc.util.Md5PwdEncoder;

public class ResultActivity extends Activity implements View.OnClickListener {

    /**
     * Chooses which step the handler takes after a successful login; onClick sets RECOG.
     */
    enum Status {
        MODEL, RECOG
    }

    private Button btModel, btRecog;
    private ImageView btReturn, imgRecog, imgDisplay;
    private ImageView iconAlive, iconRecog;
    private TextView msgAlive, msgRecog;
    private Status mStatus;
    private String strImage;
    private String serverAddr;
    /**
     * threshold is the bound that the server's average score must exceed for a pass.
     */
    private float threshold, nativeThreshold;
    private String snapStr;

    /**
     * Set from the userLogin reply and sent in the head of every later request, so login must
     * succeed before the later calls carry a session.
     */
    private String sessionId = null;
    /**
     * Default value sent in every request; querySfzhm replaces it with the rqlb column of the
     * latest user row.
     */
    private String sysCode = "1";
    /**
     * sysNo comes from the login reply and batchId from ifCanIdentify or ifCanCreateModel; both go
     * into the later recognition and completion bodies.
     */
    private int sysNo = 0;
    private int batchId = 0;
    private String username;
    
    MyDatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        
        // Opened here and closed in onDestroy; startLogin reads the user table through it.
        dbHelper = new MyDatabaseHelper(this, "sixxcx.db3", 1);
    	dbHelper.getReadableDatabase();
    	
        SettingData setting = SettingData.getInstance();
        setting.updateData(this);

        serverAddr = setting.getServerAddr();
        threshold = setting.getThreshold();
        nativeThreshold = setting.getNativeThreshold();

        Intent intent = getIntent();
        String alive = intent.getStringExtra("DATA");
        // Defaults to 1 when the extra is absent, so only an explicit 0 shows the check mark.
        int value = intent.getIntExtra("VALUE", 1);
        snapStr = intent.getStringExtra("SNAP_DATA");

        btRecog = (Button) findViewById(R.id.btRecog);
        btRecog.setOnClickListener(this);

        btReturn = (ImageView) findViewById(R.id.btReturn);
        btReturn.setOnClickListener(this);
        
        iconAlive = (ImageView) findViewById(R.id.iconAlive);
        if (value == 0) {
            iconAlive.setImageResource(R.drawable.check_mark);
        } else {
            iconAlive.setImageResource(R.drawable.cancel_button);
        }
        
        iconRecog = (ImageView) findViewById(R.id.iconRecog);
        iconRecog.setVisibility(View.INVISIBLE);

        msgAlive = (TextView) findViewById(R.id.msgAlive);
        // When liveness is off, the passed-in DATA text is ignored and the liveness icon is
        // hidden.
        if (setting.isAlive()) {
            msgAlive.setText(alive);
        } else {
            msgAlive.setText("无活体");
            iconAlive.setVisibility(View.INVISIBLE);
        }

        msgRecog = (TextView) findViewById(R.id.msgRecog);
        imgDisplay = (ImageView) findViewById(R.id.imgDisplay);
        imgRecog = (ImageView) findViewById(R.id.imgRecog);

        // Must run before any upload, because it sets strImage, which the model, recognition and
        // completion bodies all include.
        displayImage(snapStr);
    }

    @Override
    protected void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btReturn:
                this.finish();
                break;
            case R.id.btRecog:
                // The status is set before startLogin so that the handler, on the login reply,
                // takes the recognition branch.
                mStatus = Status.RECOG;
                startLogin();
                break;
            default:
                break;
        }
    }

    private void displayImage(String str) {
        try {
            // Expects SNAP_DATA to hold an object whose image member has the encoded picture under
            // key 0; a JSONException prints the stack trace and leaves strImage and both views
            // unchanged.
            strImage = JSONObject.parseObject(str).getJSONObject("image")
                    .getString("0");
            Bitmap bitmap = BitmapUtils.convertStringToBitmap(strImage);
            imgRecog.setImageBitmap(bitmap);
            imgDisplay.setImageBitmap(bitmap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives each server reply for this activity: succeed dispatches on fnId, and connectError
     * only reports a network failure in msgRecog.
     */
    private Handler handler = new HttpHandler(this) {
        @Override
        protected void succeed(String response) {
            try {
                JSONObject json = JSONObject.parseObject(response);
                String fnId = json.getString("fnId");
                JSONObject data = json.getJSONObject("data");
                int respCode = data.getIntValue("respCode");
                data.getIntValue("isReUpload");
                String respMsg = data.getString("respMsg");
                JSONObject respData = data.getJSONObject("respData");
                
                // Each branch treats respCode 0 as success and otherwise shows respMsg and logs
                // fnId:respCode:respMsg; a reply with any other fnId, such as completeIdentify,
                // changes nothing.
                if (fnId.equals("userLogin")) {
                    if (respCode == 0) {
                        sessionId = respData.getString("sessionId");
                        sysNo = respData.getIntValue("sysNo");
                        
                        Log.e("ZDX", new StringBuilder("sysNo:        ")
                                .append(sysNo).toString());
                        // Login success moves straight to the next step, which reuses the
                        // sessionId just stored.
                        if (mStatus.equals(Status.MODEL))
                            startCanModel();
                        else
                            startCanRecog();
                    } else {
                        msgRecog.setText(respMsg);
                        Log.e("ZDX", new StringBuilder(fnId).append(":")
                                .append(respCode).append(":").append(respMsg)
                                .toString());
                    }
                } else if (fnId.equals("ifCanCreateModel")) {
                    if (respCode == 0) {
                        batchId = respData.getIntValue("batchId");
                        startServerModel();
                    } else {
                        msgRecog.setText(respMsg);
                        Log.e("ZDX", new StringBuilder(fnId).append(":")
                                .append(respCode).append(":").append(respMsg)
                                .toString());
                    }
                } else if (fnId.equals("backendCreateModel")) {
                    if (respCode == 0) {
                        msgRecog.setText("建模成功");
                    } else if (respCode == 1026) {
                        msgRecog.setText("模板已存在");
                    } else {
                        msgRecog.setText("建模失败[" + respCode + "]");
                        Log.e("ZDX", new StringBuilder(fnId).append(":")
                                .append(respCode).append(":").append(respMsg)
                                .toString());
                    }
                } else if (fnId.equals("ifCanIdentify")) {
                    if (respCode == 0) {
                        batchId = respData.getIntValue("batchId");
                        startServerRecog();
                    } else {
                        msgRecog.setText(respMsg);
                        Log.e("ZDX", new StringBuilder(fnId).append(":")
                                .append(respCode).append(":").append(respMsg)
                                .toString());
                    }
                } else if (fnId.equals("backendRecognize")) {
                    if (respCode == 0) {
                        JSONObject scoreJs = respData.getJSONObject("score");
                        String avgScore = scoreJs.getString("avgScore");
                        String maxScore = scoreJs.getString("maxScore");
                        String minScore = scoreJs.getString("minScore");
                        // The test is strictly greater than: with a threshold of 0.75, an avgScore
                        // of "0.80" passes and "0.75" does not.
                        if (Float.valueOf(avgScore) > threshold) {
                            msgRecog.setText("通过");
                            iconRecog.setImageResource(R.drawable.check_mark);
                            iconRecog.setVisibility(View.VISIBLE);
                        } else {
                            msgRecog.setText("不通过");
                            iconRecog.setImageResource(R.drawable.cancel_button);
                            iconRecog.setVisibility(View.VISIBLE);
                        }
                        // Completion is sent after either outcome; with liveness on it reports
                        // result 1, score 0.9 and 可信, otherwise 0, 0.0 and 无活体.
                        if (SettingData.getInstance().isAlive())
                            startFinishRecog(1, 0.9f, "可信");
                        else
                            startFinishRecog(0, 0.0f, "无活体");
                        Log.e("ZDX", new StringBuilder(avgScore).append(":")
                                .append(maxScore).append(":").append(minScore)
                                .toString());
                    } else {
                        msgRecog.setText(respMsg);
                        iconRecog.setVisibility(View.INVISIBLE);
                        Log.e("ZDX", new StringBuilder(fnId).append(":")
                                .append(respCode).append(":").append(respMsg)
                                .toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed reply is reported the same way as a network failure.
                connectError(null);
            }
        }

        @Override
        protected void connectError(Message msg) {
            msgRecog.setText("网络连接失败");
        }
    };

    /**
     * Builds the envelope with head, fnId, sysCode, data and sign, then posts it as a string; the
     * reply reaches handler, whose fnId dispatch picks the next step.
     */
    public void postToServer(String fnId, JSONObject data) throws JSONException {
        JSONObject jsonOut = new JSONObject();
        JSONObject head = new JSONObject();

        // sessionId is still null until the first userLogin reply has been handled, so the login
        // request itself carries no session.
        head.put("sessionId", sessionId);
        head.put("terminalId", "AADDSSS");
        head.put("terminalType", "10010");
        head.put("terminalVersion", "20150430");
        head.put("sysType", "windows8");
        head.put("sysVersion", "windows8");
        head.put("userId", "admin");
        head.put("portalVersion", "1.0");
        head.put("invokeTime", "135049293230");
        jsonOut.put("head", head);
        jsonOut.put("fnId", fnId);
        jsonOut.put("sysCode", sysCode);
        jsonOut.put("data", data);
        jsonOut.put("sign", "1");

        HttpConnectionUtils httpUtil = new HttpConnectionUtils(this.handler);
        String url = "http://" + serverAddr + "/ws/services/MainServlet?wsdl";
        httpUtil.post(url, jsonOut.toString());
    }
    
    /**
     * 功能说明：从数据库中查询当前使用的公民身份号码
     * 
     * @return 当前使用的公民身份号码
     */
    public String querySfzhm(SQLiteDatabase db) {
    	// Ordering by logontime descending makes the first row the most recently logged-in user;
    	// its username is returned and its rqlb column becomes sysCode. With no rows, username is
    	// empty and sysCode keeps its previous value.
    	Cursor c = db.rawQuery("select * from userinfo  order by logontime desc", new String[] { });
		if (c.moveToFirst()) {
			int iusername=c.getColumnIndex("username"); 
			int icarcode=c.getColumnIndex("rqlb");
			username = c.getString(iusername);
			sysCode = c.getString(icarcode);
		} else {
			username = "";
		}
		c.close();
		
		return username;
	}

    public void startLogin() {
        msgRecog.setText("网络连接中");
        try {
            JSONObject datajson = new JSONObject();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String pass = "PASSWORD_PLACEHOLDER";
            
            // The password is sent as the Md5PwdEncoder output, not as entered.
            datajson.put("password", new Md5PwdEncoder().encodePassword(pass));
            // querySfzhm runs here, before postToServer, so the sysCode it loads is already in
            // place when the login envelope is built.
            datajson.put("idCard", querySfzhm(db));
            postToServer("userLogin", datajson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used on the MODEL path; it posts getIdentifyList with fixed name, idCard and paging values.
     */
    public void startCanModel() {
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("name", "张三");
            bodyJson.put("idCard", "000000190001010000");
            bodyJson.put("pageNo", "1");
            bodyJson.put("pageSize", "5");
            postToServer("getIdentifyList", bodyJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends strImage both as picImage and as the only entry of pics, inside a one-element
     * modelData array, together with sysNo and batchId from earlier replies.
     */
    public void startServerModel() {
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("sysNo", sysNo);
            bodyJson.put("batchId", batchId);
            JSONArray mPicImgArr = new JSONArray();
            mPicImgArr.add(strImage);
            JSONObject modelDataJson = new JSONObject();
            modelDataJson.put("deviceType", "PIC");
            modelDataJson.put("bioType", 11);
            modelDataJson.put("modelType", 111);
            modelDataJson.put("picImage", strImage);
            modelDataJson.put("pics", mPicImgArr);

            JSONArray mModelDataArr = new JSONArray();
            mModelDataArr.add(modelDataJson);
            bodyJson.put("modelData", mModelDataArr);

            postToServer("backendCreateModel", bodyJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether recognition may go ahead for sysNo with busiType CGCJ; a success reply supplies
     * batchId and triggers startServerRecog.
     */
    public void startCanRecog() {
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("sysNo", sysNo);
            bodyJson.put("busiType", "CGCJ");
            postToServer("ifCanIdentify", bodyJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the snapshot as the single picture in a one-element compareData array; the handler
     * then compares the returned avgScore with threshold.
     */
    public void startServerRecog() {
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("sysNo", sysNo);
            bodyJson.put("batchId", batchId);

            JSONArray mPicImgArr = new JSONArray();
            mPicImgArr.add(strImage);

            JSONObject modelDataJson = new JSONObject();
            modelDataJson.put("bioType", 11);
            modelDataJson.put("modelType", 111);
            modelDataJson.put("pics", mPicImgArr);

            JSONArray mModelDataArr = new JSONArray();
            mModelDataArr.add(modelDataJson);
            bodyJson.put("compareData", mModelDataArr);

            postToServer("backendRecognize", bodyJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the finished identification with the liveness outcome that the handler chose, the
     * current time in milliseconds, and the snapshot again; no branch of the handler acts on its
     * reply.
     */
    public void startFinishRecog(int result, float score, String info) {
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("sysNo", sysNo);
            bodyJson.put("batchId", batchId);
            bodyJson.put("position", "");
            bodyJson.put("createTime", System.currentTimeMillis());

            JSONArray mPicImgArr = new JSONArray();
            mPicImgArr.add(strImage);

            JSONObject aliveDataJson = new JSONObject();
            aliveDataJson.put("bioType", 11);
            aliveDataJson.put("result", result);
            aliveDataJson.put("score", score);
            aliveDataJson.put("liveConfidence", info);
            aliveDataJson.put("pics", mPicImgArr);

            JSONArray mAliveDataArr = new JSONArray();
            mAliveDataArr.add(aliveDataJson);
            bodyJson.put("aliveData", mAliveDataArr);

            postToServer("completeIdentify", bodyJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
