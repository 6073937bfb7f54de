/*
 * Posts an attendance status to Twitter through twitter4j, using the OAuth access token saved in
 * MyPref, then confirms it with a toast. The status is the subject text with newlines removed,
 * followed by a phrase chosen by kind, the user's saved ending and a fixed hashtag.
 */
package jp.melvono.hiron.TimeTableUniv.util;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class Tweet {
	private String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	
	public void tweet(Context context, String tweetStr, int kind) throws TwitterException{
        // Without a saved token nothing is posted and no toast appears.
        AccessToken accessToken = MyPref.loadOAuthToken(context);
		if(accessToken == null)
			return;
		
		//API 10以上ならStrictModeの制限を解除する
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			// AsyncTaskを使っていないが、strictModeにひっかかるので仕方なし
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			// Relaxes the thread policy so that the network call below can run on the calling
			// thread, which may be the UI thread.
			StrictMode.setThreadPolicy(policy);
		}
		
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthAccessToken(accessToken.getToken())
		    .setOAuthAccessTokenSecret(accessToken.getTokenSecret())
		    .setOAuthConsumerKey(CONSUMER_KEY)
		    .setOAuthConsumerSecret(CONSUMER_SECRET);

		String status = "";
		Configuration conf = builder.build();
		Twitter twitter = new TwitterFactory(conf).getInstance();
		
		// kind 1 is attended, 2 absent, 3 late, 4 class cancelled, 5 left early and 6 officially
		// excused; any other value leaves status empty, so nothing is posted.
		switch(kind){
		case 1://出席
			status = tweetStr.replace("\n", "") + "に出席" + MyPref.loadTweetTermination(context);
			break;
		case 2://欠席
			status = tweetStr.replace("\n", "") + "は欠席" + MyPref.loadTweetTermination(context);
			break;
		case 3://遅刻
			status = tweetStr.replace("\n", "") + "に遅刻" + MyPref.loadTweetTermination(context);
			break;
		case 4://休講
			status = tweetStr.replace("\n", "") + "は休講" + MyPref.loadTweetTermination(context);
			break;
		case 5://早退
			status = tweetStr.replace("\n", "") + "は早退" + MyPref.loadTweetTermination(context);
			break;
		case 6://公欠
			status = tweetStr.replace("\n", "") + "は公欠" + MyPref.loadTweetTermination(context);
			break;
		default:
			break;
		}
		// updateStatus blocks on the network and throws TwitterException to the caller on failure,
		// in which case the toast below is never shown.
		if(status.length() > 0)
			twitter.updateStatus(status + " #大学生の時間割！ ");

		if(status.length() > 0)
			Toast.makeText(context, "Twitterに「" + status + "」と投稿しました", Toast.LENGTH_LONG).show();
	}
}
