package jp.melvono.hiron.TimeTableUniv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.TextView;

import jp.melvono.hiron.TimeTableUniv.util.MyPref;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in (OAuth through twitter4j): gets a request token, opens the authorization page
 * in the browser, and on the callback (CALLBACK_URL, the manifest's intent filter) trades the
 * verifier for an access token saved with MyPref.saveTweetParam. Always returns RESULT_OK with
 * boolean "auth_result"; a refusal or any error gives false.
 */
public class TwitterLogin extends Activity {
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private static final String CALLBACK_URL = "timetableuniv://twitter";

	// static: the callback may come to a new instance of this activity
	private static Twitter twitter;
	private static RequestToken requestToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.wait_a_minute);
		setContentView(text);

		// AsyncTaskを使っていないが、strictModeにひっかかるので仕方なし（Tweetと同じ）
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		if (getIntent().getData() != null) {
			callback(getIntent().getData());
		} else if (savedInstanceState == null) {
			try {
				twitter = new TwitterFactory(new ConfigurationBuilder()
						.setOAuthConsumerKey(CONSUMER_KEY)
						.setOAuthConsumerSecret(CONSUMER_SECRET).build()).getInstance();
				requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
				//認証ページをブラウザで開く
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL())));
			} catch (Exception e) {
				result(false);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getData() != null) callback(intent.getData());
	}

	//認証ページからの戻り。拒否されたときはoauth_verifierが無い
	private void callback(Uri uri) {
		String verifier = uri.getQueryParameter("oauth_verifier");
		boolean ok = false;
		if ((verifier != null) && (requestToken != null)) {
			try {
				AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
				MyPref.saveTweetParam(this, accessToken.getToken(), accessToken.getTokenSecret());
				ok = true;
			} catch (Exception e) {
			}
		}
		requestToken = null;
		result(ok);
	}

	private void result(boolean ok) {
		Intent intent = new Intent();
		intent.putExtra("auth_result", ok);
		setResult(RESULT_OK, intent);
		finish();
	}
}
