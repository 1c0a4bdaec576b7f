/*
 * Turns each incoming push message into one system notification. onHandleIntent acts only on
 * regular messages and passes their extras to downloadImage. downloadImage works out the
 * large-icon URL and loads it asynchronously through the shared ImageLoader. Its callback then
 * calls sendNotification with the bitmap, or with null when loading fails. sendNotification
 * chooses the style and tap action from the numeric "type" extra, and for types 2 and 5 it also
 * writes to the local database first. Every notification uses the same id, so a new message
 * replaces the one on screen.
 */
package com.pritanix.mehndidesign;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Passed to every notify call, so only the latest message stays visible.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	private static final String TAG = "GcmIntentService";
	/**
	 * Both fields are rebuilt in downloadImage; case 5 of sendNotification uses dbHelper without
	 * creating it, so it depends on downloadImage having run first.
	 */
	private Config config;
	DatabaseHandler dbHelper;

	public GcmIntentService() {
		super("GcmIntentService");
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Empty extras skip all handling, but the wake lock is still released below. Send-error
		// and deleted messages fall into empty branches and are ignored.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type; only regular messages
			 * are handled.
			 * **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// A JSONException is only logged, and the received message is logged either way.
				try {
					downloadImage(extras);
				} catch (JSONException e) {
					Log.e(TAG,"GotError:"+e.getMessage());
				}
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Example: large_icon "a.png" with a stored "imageurl" of "<base>/" becomes
	 * "<base>/img/a.png". A null name is passed to the loader unchanged.
	 */
	private void downloadImage(final Bundle extras) throws JSONException {
		
		String LargeIcon = extras.getString("large_icon");
	
      
		// Sets the dbHelper that type-5 messages later use in sendNotification.
		config = new Config(this.getApplicationContext());
		dbHelper = new DatabaseHandler(this.getApplicationContext());
		
		// Null values and values already holding a scheme are kept as they are. Only a bare file
		// name gets a base URL and "img/" put in front.
		if (LargeIcon == null || LargeIcon.contains("http://") || LargeIcon.contains("https://")) {
			
		} else {
			if (config.getLocal("imageurl") != null) {
				LargeIcon = config.getLocal("imageurl") + "img/"
						+ extras.getString("large_icon");
			} else {
				LargeIcon = "http://www.feedhost.example/img/"
						+ extras.getString("large_icon");
			}
		}
	
	 // The singleton loader is initialised with a default configuration on every message before it
	 // is used.
	 ImageLoaderConfiguration loaderConfig = new ImageLoaderConfiguration.Builder(this.getApplicationContext()).build();
     ImageLoader imageloader = ImageLoader.getInstance();
     imageloader.init(loaderConfig);
	     
		// Without an icon the loader completes at once with no bitmap; if the image fails to load,
		// the notification is shown without it.
		imageloader.loadImage(LargeIcon,new SimpleImageLoadingListener() {
		     @Override
		     public void onLoadingComplete(String imageUri, View view,
		         Bitmap loadedImage) {
		       	 sendNotification(extras,loadedImage);	
		     Log.e(TAG,"Notification Downloaded.");
		     }
		     @Override
		     public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		       	 sendNotification(extras,null);
		     }
		});
	     
	    

	}

	/**
	 * Extras are read as strings; "type" must parse as an int, and "title", "text", "app_url" and
	 * "large_icon" supply the content. The bitmap may be null.
	 */
	private void sendNotification(Bundle extras,Bitmap bitmap) {
		// intent triggered, you can add other intent for other actions
		Log.e(TAG, "Xtrs:" + extras.toString());
		
		config = new Config(this.getApplicationContext());
		

	
      String url;
		
		// Unlike downloadImage, this always adds the base URL in front, even to absolute icons,
		// and the result is only written to the log.
		if (config.getLocal("imageurl") != null) {
			url = config.getLocal("imageurl") + "img/"
					+ extras.getString("large_icon");
		} else {
			url = "http://www.feedhost.example/img/"
					+ extras.getString("large_icon");
		}
		Log.e(TAG,"ABC:"+url);
        String appurl = extras.getString("app_url");
		// A missing or non-numeric "type" throws NumberFormatException here, which is not caught,
		// so no notification is posted.
		int notificationType = Integer.valueOf(extras.getString("type"));
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The default tap action opens SplashActivity with update="true"; types 1 and 3 and
		// unknown types use it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, SplashActivity.class).putExtra("update",
						"true"), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setContentTitle(extras.getString("title"))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentText(extras.getString("text"));
		
		// The sound falls back from notification to ringtone to alarm, and may still be null if
		// none of these is set.
		Uri alarmSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(alarmSound==null){

            alarmSound = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if(alarmSound==null){

                alarmSound = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_ALARM);

            }
        }
		switch(notificationType) {
		case 1: 
			
			mBuilder.setStyle(new NotificationCompat.BigTextStyle()
			.bigText(extras.getString("text")));
			mBuilder.setContentIntent(contentIntent);
			break;
		case 2: 
			// Type 2 records the message in the "notifications" table with showed=0 before
			// posting. A failed insert is only logged, and the notification is still shown.
			ContentValues insertmap = new ContentValues();
			insertmap.put("title", extras.getString("title"));
			insertmap.put("type", Integer.valueOf(extras.getString("type")));
			insertmap.put("text", extras.getString("text"));
			insertmap.put("app_url", extras.getString("app_url"));
			insertmap.put("large_icon", extras.getString("large_icon"));
            insertmap.put("showed", 0);
			try {

				Log.e(TAG, "Log new app record");

				dbHelper = new DatabaseHandler(this);

				dbHelper.insert("notifications", insertmap);

			} catch (Exception e) {

				Log.e(TAG, "Exception:" + e);
			}
			// The bitmap may be null here when the icon failed to load.
			mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
					.bigPicture(bitmap)
					.setBigContentTitle(extras.getString("title"))
					.setSummaryText(extras.getString("text")));
			
			
			// For this type app_url holds a package id. Both tapping the notification and the
			// Install action open that package's store page.
			Uri newAppuri = Uri.parse("market://details?id=" +appurl);
			Intent AppLinkToMarket = new Intent(Intent.ACTION_VIEW, newAppuri);
			 PendingIntent newAppIntent = PendingIntent.getActivity(this, 0,
					 AppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
			 
			mBuilder.addAction(android.R.drawable.stat_sys_download, "Install", newAppIntent);
			mBuilder.setContentIntent(newAppIntent);
			break;
			
		case 3: 
			  // Type 3 adds a Rate Us action for this app's own store page, while tapping the body
			  // opens the splash screen.
			  Uri uri = Uri.parse("market://details?id=" +  getApplication().getPackageName());
				Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW,uri);
				
				 PendingIntent ratingIntent = PendingIntent.getActivity(this, 0,
						 myAppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
				 
				mBuilder.addAction(android.R.drawable.btn_star_big_on, "Rate Us", ratingIntent);
				mBuilder.setContentIntent(contentIntent);
				mBuilder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(extras.getString("text")));
				break;
		 // app_url carries a JSON object with id, title, text, category and seq, which are stored
		 // as serverId, title, textlong, category and seq. If parsing fails, itemID stays null and
		 // CategoryID stays empty, but the notification is still posted.
		 case 5: 
			 // the record arrives as JSON in app_url; store it and open it
			 String CategoryID = "";
			 String itemID = null;
			 Log.e(TAG,"Record : "+appurl);
			 try {
		            JSONObject jsonObj = new JSONObject(appurl);
		            ContentValues map = new ContentValues();
		                map.put("serverId",jsonObj.getString("id"));
		                map.put("title",jsonObj.getString("title"));
		                map.put("textlong",jsonObj.getString("text"));
		                map.put("category",jsonObj.getString("category"));
		                map.put("seq",jsonObj.getString("seq"));
		                
		                CategoryID = jsonObj.getString("category");
		                Log.e(TAG,"Noti Data:"+map.toString());
		                
		               try {
		                 // Upserts by serverId, with single quotes doubled inside the SQL literal,
		                 // so an id of O'1 becomes 'O''1'. itemID is the new row id on insert or
		                 // the existing _id on update.
		                 Cursor cursor = dbHelper.query("select _id from records where serverId='"+jsonObj.getString("id").replace("'", "''")+"'");
		                 if(cursor.getCount()==0){
		                  itemID = String.valueOf(dbHelper.insert("records", map));
		                  Log.e(TAG,"Insert of "+itemID + " & Cat : "+CategoryID);
		                 }else{
		                  cursor.moveToFirst();
		                  itemID = String.valueOf(cursor.getInt(0));
		                  dbHelper.update("records",map,"serverId='"+map.getAsString("serverId").replace("'", "''")+"'");
		                  Log.e(TAG,"Update of "+itemID + " & Cat : "+CategoryID);
		                 }
		                 cursor.close();
		                } catch (Exception e) {
		                 Log.e(TAG,"Exception---------:"+e);
		                } 
		                
		            
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		        
		        Intent openRecord;
		        Log.e(TAG,CategoryID+" x "+itemID);
		        // The detail screen is opened directly only when this app's task is on top;
		        // otherwise the splash screen opens. Both receive the same extras.
		        if(isAppInForeground(this)){
		         openRecord = new Intent(this, kalmadetail.class);
		         openRecord.putExtra("itemID",itemID);
		          openRecord.putExtra("category",CategoryID);
		        }else{
		         openRecord = new Intent(this, SplashActivity.class);
		         openRecord.putExtra("itemID",itemID);
		          openRecord.putExtra("category",CategoryID);
		        }
		        
		        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0, so the
		        // extras of an older record cannot be reused.
		        PendingIntent recordIntent = PendingIntent.getActivity(this, 0,
		          openRecord, PendingIntent.FLAG_CANCEL_CURRENT);
		        // Falls back to a text style when the image did not load.
		        if(bitmap==null){
		         mBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(extras.getString("title"))
		         .setSummaryText(extras.getString("text")));
		        }else{
		         mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
		            .bigPicture(bitmap)
		            .setBigContentTitle(extras.getString("title"))
		            .setSummaryText(extras.getString("text")));
		        }
		        
		       
		        mBuilder.setContentIntent(recordIntent);
		        break;
		// Any other type, including 4, behaves like type 1.
		default:
			 mBuilder.setContentIntent(contentIntent);
			 mBuilder.setStyle(new NotificationCompat.BigTextStyle()
			.bigText(extras.getString("text")));
			 break;
		}
		

		
		
		
		mBuilder.setSound(alarmSound);
		// The notification is removed once it is tapped.
		mBuilder.setAutoCancel(true);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	/**
	 * Checks only the single most recent task and compares its top activity's package with this
	 * app's, ignoring case. An empty task list counts as background.
	 */
	public static boolean isAppInForeground(Context context) {
        List<ActivityManager.RunningTaskInfo> task = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1);
        if (task.isEmpty()) {
            return false;
        }   

        return task
                .get(0)
                .topActivity
                .getPackageName()
                .equalsIgnoreCase(context.getPackageName());
    }
	
	// to get URI image in BitMap
		public Bitmap getBitmapFromURL(String strURL) {
			// Opens the connection and decodes the stream on the calling thread. It returns null
			// on IOException, and decodeStream also returns null for data that cannot be decoded.
			try {
				URL url = new URL(strURL);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				return BitmapFactory.decodeStream(input);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

		}
}
