/*
 * Reacts to broadcasts by comparing the intent's action string with four action names; any other
 * action does nothing. The wakeup action starts DownloadService. The open action queries the
 * intent's data URI and starts StreamStarterActivity with the first row's file and tags. The list
 * action, when that query returns a row, brings DownloadActivity to the front. The move action
 * walks every row of the data URI with status 200 and copies its fields into Downloaded, inserting
 * or updating by uri. It then deletes that row from DownloadQueue by _id and posts a completion
 * notification that opens the file.
 */
package com.fenvitix.kitylove.icemusic.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.fenvitix.kitylove.icemusic.DownloadActivity;
import com.fenvitix.kitylove.icemusic.R;
import com.fenvitix.kitylove.icemusic.StreamStarterActivity;
import com.fenvitix.kitylove.icemusic.data.DownloadQueue;
import com.fenvitix.kitylove.icemusic.data.Downloaded;

public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("muzilla.intent.action.DOWNLOAD_WAKEUP")) {
            context.startService(new Intent(context, DownloadService.class));
        } else if (intent.getAction().equals("muzilla.intent.action.DOWNLOAD_OPEN") ||
                intent.getAction().equals("muzilla.intent.action.DOWNLOAD_LIST")) {
            // The data URI is queried with all columns, and only the first row is used by either
            // action.
            final Cursor cursor = context.getContentResolver().query(intent.getData(), null, null, null, null);
            try {
                // A null or empty cursor does nothing, and the finally block still closes any
                // cursor returned.
                if (cursor != null && cursor.moveToFirst()) {
                    if (intent.getAction().equals("muzilla.intent.action.DOWNLOAD_OPEN")) {
                        // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                        // absent, and it propagates out of onReceive. The "mimetype" lookup only
                        // checks that the column exists; its value is never read.
                        final int dataIndex = cursor.getColumnIndexOrThrow("_data");
                        cursor.getColumnIndexOrThrow("mimetype");
                        String filename=cursor.getString(dataIndex);
                        String title=cursor.getString(cursor.getColumnIndexOrThrow("title"));
                        String album=cursor.getString(cursor.getColumnIndexOrThrow("album"));
                        String artist=cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                        String lyric=cursor.getString(cursor.getColumnIndexOrThrow("lyric"));
                        try {
                            // A missing activity is swallowed, so the broadcast ends without
                            // opening anything.
                            StreamStarterActivity.startActivity(context, filename, title, artist, album, lyric);
                        } catch (ActivityNotFoundException ex) {
                            // ignore
                        }
                    } else {
                        /* Start the download activity */
                        Intent download = new Intent(Intent.ACTION_VIEW);
                        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not
                        // an Activity. CLEAR_TOP reuses an existing DownloadActivity instead of
                        // stacking another.
                        download.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                          Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        download.setClassName(DownloadActivity.class.getPackage().getName(), DownloadActivity.class.getName());
                        context.startActivity(download);
                        
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if(intent.getAction().equals("muzilla.intent.action.DOWNLOAD_MOVE")){
    		NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        	// Only rows whose status column equals 200 are moved, and rows with any other status
        	// stay in the queue.
        	Cursor cursor = context.getContentResolver().query(intent.getData(), null, "status=200", null, null);
        	
        	if(cursor!=null){
        		try{
        			// moveToFirst on an empty cursor leaves it after the last row, so the loop
        			// body never runs.
        			cursor.moveToFirst();
        			while(!cursor.isAfterLast()){
        				ContentValues values=new ContentValues();
        				String uri=cursor.getString(cursor.getColumnIndex("uri"));
        				values.put("uri",uri);
        				String path=cursor.getString(cursor.getColumnIndex("_data"));
        				values.put("_data",path);
        				
        				String mimetype=cursor.getString(cursor.getColumnIndex("mimetype"));
        				values.put("mimetype",mimetype);
        				Long lastModified=cursor.getLong(cursor.getColumnIndex("lastmod"));
        				values.put("lastmod",lastModified);
        				
        				String artist=cursor.getString(
        						cursor.getColumnIndex("artist"));
        				values.put("artist",artist);
        				
        				String album=cursor.getString(
        						cursor.getColumnIndex("album"));
        				values.put("album",album);
        				
        				String lyric=cursor.getString(
        						cursor.getColumnIndex("lyric"));
        				values.put("lyric",lyric);

        				String title=cursor.getString(
        						cursor.getColumnIndex("title"));
        				values.put("title",title);
        				
                        // Looks up Downloaded by uri, so moving the same uri again updates the
                        // existing row instead of adding a duplicate. The lookup cursor is closed
                        // before the write.
                        Cursor cursorExist=context.getContentResolver().query(Downloaded.CONTENT_URI,null,
                                "uri=?", new String[] { String.valueOf(uri) }, null);
        				if(cursorExist!=null){
        					cursorExist.moveToFirst();
        					if(cursorExist.isAfterLast()){
        						cursorExist.close();
        						context.getContentResolver().insert(Downloaded.CONTENT_URI,values);
        					}
        					else
        					{
        						cursorExist.close();
        						context.getContentResolver().update(Downloaded.CONTENT_URI,values,"uri=?",
                						new String[] { String.valueOf(uri) });
        					}
            				// The queue row is deleted only when the Downloaded lookup cursor was
            				// non-null. Otherwise the row stays queued and no notification is
            				// posted.
            				Uri mCurrentDLUri=ContentUris.withAppendedId(DownloadQueue.CONTENT_URI, 
            						cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                			context.getContentResolver().delete(mCurrentDLUri,null,null);
            		    	if (notificationMgr != null) {
            	                Notification n = new Notification();
            	                n.icon = android.R.drawable.stat_sys_download_done;
            	                // FLAG_AUTO_CANCEL dismisses the notification once it is tapped.
            	                n.flags |= Notification.FLAG_AUTO_CANCEL;
            	                
            	    	        String completionText=context.getResources().getString(R.string.notification_download_complete);
        	                	// Tapping the notification opens the moved file's path with its
        	                	// title, artist, album and lyric.
        	                	Intent open=StreamStarterActivity.makeIntent(context, path, title, artist, album, lyric, false);
                        		
            	                PendingIntent contentIntent = PendingIntent.getActivity(context, 
            	                		0, open, 0);
            	
            	                n.setLatestEventInfo(context, title, completionText, contentIntent);					
            	                // The id is 100 plus the queue _id, so row 7 posts id 107. Each
            	                // download gets its own notification, and repeating the same row
            	                // replaces it.
            	                notificationMgr.notify(100+cursor.getInt(cursor.getColumnIndex("_id")),n);
            		    	}
        				}
        				// Advances to the next row, which ends the loop once isAfterLast becomes
        				// true.
        				cursor.moveToNext();
        			}
        		}
        		finally{
        			cursor.close();
        		}
        	}
        }
	}

}
