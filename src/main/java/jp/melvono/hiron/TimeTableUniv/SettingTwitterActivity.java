/*
 * Shows and stores the Twitter-related preferences kept in MyPref: six checkboxes each toggle one
 * boolean setting, a text field holds a suffix saved only when its button is pressed, and a login
 * button opens TwitterLogin for a result. The login button's text and the explanation line reflect
 * whether a token is stored, both at creation and after the login screen reports back.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.melvono.hiron.TimeTableUniv.util.MyAdMob;
import jp.melvono.hiron.TimeTableUniv.util.MyPref;

public class SettingTwitterActivity extends Activity {

    MyAdMob myAdMob = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_twitter);
	    if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.HONEYCOMB){
	    	getActionBar().setDisplayHomeAsUpEnabled(true);//ActionBar上にアイコンを表示する
	    }
		setTitle(getString(R.string.app_name)+":"+getString(R.string.menu_twitter));
		// A null stored token means no login yet, so the button offers authorization; otherwise
		// the explanation says authentication is done.
		if(MyPref.loadOAuthToken(this)==null){
	    	((Button)findViewById(R.id.tweetLogin)).setText(getString(R.string.auth_try));
		} else {
			((TextView)findViewById(R.id.tweetLogin_explain)).setText("認証済みです。");
		}
		// Each checkbox starts from its stored value and writes its new state on every click,
		// confirming with an on or off toast; the six blocks follow the same pattern with
		// different MyPref keys.
		final CheckBox presence = (CheckBox)findViewById(R.id.presence);
		presence.setChecked(MyPref.getTweetPresence(this));
		// isChecked already reflects the click's new state when this listener runs.
		presence.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(presence.isChecked()){
					MyPref.saveTweetPresence(SettingTwitterActivity.this, true);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_on), Toast.LENGTH_SHORT).show();
				} else {
					MyPref.saveTweetPresence(SettingTwitterActivity.this, false);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_off), Toast.LENGTH_SHORT).show();
				}
			}
		});
		final CheckBox absent = (CheckBox)findViewById(R.id.absent);
		absent.setChecked(MyPref.getTweetAbsent(this));
		absent.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(absent.isChecked()){
					MyPref.saveTweetAbsent(SettingTwitterActivity.this, true);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_on), Toast.LENGTH_SHORT).show();
				} else {
					MyPref.saveTweetAbsent(SettingTwitterActivity.this, false);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_off), Toast.LENGTH_SHORT).show();
				}
			}
		});
		final CheckBox late = (CheckBox)findViewById(R.id.late);
		late.setChecked(MyPref.getTweetLate(this));
		late.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(late.isChecked()){
					MyPref.saveTweetLate(SettingTwitterActivity.this, true);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_on), Toast.LENGTH_SHORT).show();
				} else {
					MyPref.saveTweetLate(SettingTwitterActivity.this, false);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_off), Toast.LENGTH_SHORT).show();
				}
			}
		});		
		final CheckBox noclass = (CheckBox)findViewById(R.id.noclass);
		noclass.setChecked(MyPref.getTweetNoClass(this));
		noclass.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noclass.isChecked()){
					MyPref.saveTweetNoClass(SettingTwitterActivity.this, true);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_on), Toast.LENGTH_SHORT).show();
				} else {
					MyPref.saveTweetNoClass(SettingTwitterActivity.this, false);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_off), Toast.LENGTH_SHORT).show();
				}
			}
		});		
		final CheckBox early = (CheckBox)findViewById(R.id.early);
		early.setChecked(MyPref.getTweetEarly(this));
		early.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(early.isChecked()){
					MyPref.saveTweetEarly(SettingTwitterActivity.this, true);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_on), Toast.LENGTH_SHORT).show();
				} else {
					MyPref.saveTweetEarly(SettingTwitterActivity.this, false);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_off), Toast.LENGTH_SHORT).show();
				}
			}
		});
		final CheckBox authorized = (CheckBox)findViewById(R.id.authorized);
		authorized.setChecked(MyPref.getTweetAuthorized(this));
		authorized.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(authorized.isChecked()){
					MyPref.saveTweetAuthorized(SettingTwitterActivity.this, true);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_on), Toast.LENGTH_SHORT).show();
				} else {
					MyPref.saveTweetAuthorized(SettingTwitterActivity.this, false);
					Toast.makeText(SettingTwitterActivity.this, getString(R.string.tweet_off), Toast.LENGTH_SHORT).show();
				}
			}
		});
		//twitterログインボタン
    	Button tweetLogin = (Button)findViewById(R.id.tweetLogin);
    	// Opens the login screen; its outcome arrives in onActivityResult.
    	tweetLogin.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingTwitterActivity.this, TwitterLogin.class);
				// Request code 0 is passed, but onActivityResult does not check it.
				startActivityForResult(intent, 0);
			}
	    });

    	// ツイート末尾に付け足す文字列の指定
    	((EditText)findViewById(R.id.TweetTermination)).setText(MyPref.loadTweetTermination(this));
        ((Button)findViewById(R.id.TweetTerminationButton)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is saved as typed, including an empty string.
                String termination = ((EditText)findViewById(R.id.TweetTermination)).getText().toString();
                MyPref.saveTweetTermination(SettingTwitterActivity.this, termination);
                Toast.makeText(SettingTwitterActivity.this, getString(R.string.save_done), Toast.LENGTH_SHORT).show();
            }
        });

        //広告
		myAdMob = new MyAdMob();
		myAdMob.show(this,(LinearLayout)findViewById(R.id.AdMob));
	}

    @Override
    public void onDestroy() {
    	// Releases the ad before the activity is destroyed.
    	if(myAdMob!= null) myAdMob.destroy();
        super.onDestroy();
    } 
    
	@Override//ActionBar左のアイコンを押したときの処理
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home icon just closes the screen; no result is set.
			finish();
			return true;
		default:
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return is handled, and its data is read without a null check, so such a
		// return is expected to carry extras; a cancelled login leaves the screen unchanged.
		if(resultCode == RESULT_OK){
			super.onActivityResult(requestCode, resultCode, data);
	    	((Button)findViewById(R.id.tweetLogin)).setText(getString(R.string.auth_retry));
			//token取得可否取得
			boolean access_result = data.getExtras().getBoolean("auth_result", false);
			if(!access_result){
				Toast.makeText(this, getString(R.string.auth_failed), Toast.LENGTH_SHORT).show();
				// On failure the stored tweet parameters are overwritten with nulls.
				MyPref.saveTweetParam(this, null, null);
			} else {
				((TextView)findViewById(R.id.tweetLogin_explain)).setText("認証済みです。");
				Toast.makeText(this, getString(R.string.auth_success), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
