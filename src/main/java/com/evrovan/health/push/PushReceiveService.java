/*
 * Receives push library intents as a started service and routes them by action. A bind result
 * stores the client id. A notification click hands its payload to PushController. A pass-through
 * message first sends an acknowledgement with its app and message ids, then hands its payload to
 * PushController. Any other action is re-broadcast inside this package with its extras copied.
 */
package com.evrovan.health.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evrovan.health.utils.SogouLog;

public class PushReceiveService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is driven only through start intents.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (action.equals("com.evrovan.pushservice.action.bind.RECEIVE")) {
				//注册成功，返回clientid
				String clientId = intent.getStringExtra("clientid");
				SogouLog.debug("PushReceiveService -> onReceive clientId : " + clientId);
				
				PushController.savePushServiceClientId(this, clientId);
				
			} else if (action.equals("com.evrovan.pushservice.action.message.CLICK")) {
				//用户点击了推送消息
				String title = intent.getStringExtra("title");
				String text = intent.getStringExtra("text");
				String payload = intent.getStringExtra("payload");
				SogouLog.debug("PushReceiveService -> onReceive title : " + title);
				SogouLog.debug("PushReceiveService -> onReceive text : " + text);
				SogouLog.debug("PushReceiveService -> onReceive payload : " + payload);
				
				// An empty payload is dropped inside doAction; title and text are only logged.
				PushController.doAction(this, payload);
				
			} else if (action.equals("com.evrovan.pushservice.action.message.RECEIVE")) {
				//收到透传消息
				String appId = intent.getStringExtra("app_id");
				String messageId = intent.getStringExtra("message_id");
				String payload = intent.getStringExtra("payload");
				SogouLog.debug("PushReceiveService -> onReceive appId : " + appId);
				SogouLog.debug("PushReceiveService -> onReceive msgId : " + messageId);
				SogouLog.debug("PushReceiveService -> onReceive payload : " + payload);
				
				// 回执
				com.evrovan.udp.push.a_2.a(this, appId, messageId);
				// 处理透传信息
				PushController.handlePayloadMsg(this, payload);
				
			} else {
				// setPackage limits delivery to receivers in this app, and type carries the
				// original action.
				Intent broadcastIntent = buildReceiveIntent(intent);
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtra("type", action);
				sendBroadcast(broadcastIntent);
			}
		}
		
		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent, which the check above skips.
		return START_STICKY;
	}
	
	/**
	 * Copies a fixed set of string extras onto a new intent with its own action; extras missing
	 * from the original are copied as null.
	 */
	private Intent buildReceiveIntent(Intent origIntent) {
		Intent intent = new Intent("com.evrovan.test.action.message.RECEIVE");
		intent.putExtra("type", origIntent.getAction());
		intent.putExtra("clientid", origIntent.getStringExtra("clientid"));
		intent.putExtra("msg", origIntent.getStringExtra("msg"));
		intent.putExtra("title", origIntent.getStringExtra("title"));
		intent.putExtra("text", origIntent.getStringExtra("text"));
		intent.putExtra("payload", origIntent.getStringExtra("payload"));
		intent.putExtra("url", origIntent.getStringExtra("url"));
		intent.putExtra("app_id", origIntent.getStringExtra("app_id"));
		intent.putExtra("message_id", origIntent.getStringExtra("message_id"));
		return intent;
	}
}
