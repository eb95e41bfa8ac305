/*
 * Uploads an image string and two identity fields to the server as a form POST on a background
 * thread, then reports the outcome back through a Handler. uploadImageInfo starts the thread, and
 * uploadIdInfo performs the request and posts MSG_SUCCESS or MSG_FAILURE. handleMessage then
 * records the result in isSuccessed and, on success, calls returnJs on the ReviewJs supplied to
 * the constructor or to setRevewJs.
 */
package com.solvovex.rsmc;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.solvovex.sixxcx.Util.PubInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 向服务器上传识别的人员信息的类
 */
public class UploadId {
	/** 上传成功 **/
	private static final int MSG_SUCCESS = 0;
	/** 上传失败 **/
	private static final int MSG_FAILURE = 1;
	
	
	/**回调的设置**/
	@SuppressLint("HandlerLeak")
	private Handler mhandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The Handler is created without an explicit Looper, so it runs on the Looper of the
			// thread that constructed this object; UploadId must therefore be built on a thread
			// that has one, such as the main thread.
			switch (msg.what) {
			case MSG_SUCCESS:
				setSuccessed(true);
				// revewJs must be non-null by the time a success arrives; the response body
				// carried in msg.obj is not passed on.
				revewJs.returnJs();
				break;
			case MSG_FAILURE:
				setSuccessed(false);
				break;
				
			}
		}
	};
	
	//回调js的类
	private ReviewJs revewJs;
	//初始化revewjs
	public UploadId(ReviewJs revewJs) {
		this.revewJs = revewJs;
	
	}
	public void setRevewJs(ReviewJs revewJs) {
		this.revewJs = revewJs;
	}
	//上传是否成功
	private boolean isSuccessed;
	public boolean isSuccessed() {
		return isSuccessed;
	}
	public void setSuccessed(boolean isSuccessed) {
		this.isSuccessed = isSuccessed;
	}
	
	//上传图片信息
		public void uploadImageInfo(final String dataImage, final String sfzhm, final String card){
			// Each call starts a new thread, so several uploads can run at once, and each result
			// overwrites isSuccessed.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						uploadIdInfo(dataImage,sfzhm,card);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		
		private void uploadIdInfo(String dataImage, String sfzhm, String card) throws UnsupportedEncodingException{
			//创建httpclient对象
			HttpClient client=new DefaultHttpClient();
			// Each call builds its own client, and the finally block shuts down its connection
			// manager whatever the outcome.
			String personurl=PubInfo.URL+"/mhso/serverServlet";
			//创建httppost对象
		    HttpPost post = new HttpPost(personurl);
		    //配置参数
		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("dataImage", dataImage));
		    params.add(new BasicNameValuePair("sfzhm", sfzhm));
		    params.add(new BasicNameValuePair("card", card));
		    HttpEntity entity = new UrlEncodedFormEntity(params);  
		    //配置参数
		    post.setEntity(entity); 
		    try {
		    	//请求获取响应
		    	HttpResponse response = client.execute(post);
		    	//使用HttpClient对象的execute()方法来发送HTTP POST请求，并返回HttpResponse对象
				if (response.getStatusLine().getStatusCode() == 200) {  
				    //服务器响应成功，解析数据
					String rev = EntityUtils.toString(response.getEntity(),"GBK"); 
					//传递到handler
				    mhandler.obtainMessage(MSG_SUCCESS, rev).sendToTarget();  
				} else {  
					//服务器响应失败
				    mhandler.obtainMessage(MSG_FAILURE).sendToTarget();  
				}  
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mhandler.obtainMessage(MSG_FAILURE).sendToTarget();
			} catch (IOException e) {
			
				e.printStackTrace();
				mhandler.obtainMessage(MSG_FAILURE).sendToTarget();
			} finally {
				client.getConnectionManager().shutdown();
			}
		    
		}

}
