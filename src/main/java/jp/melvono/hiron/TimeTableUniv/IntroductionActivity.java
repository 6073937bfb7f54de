/*
 * Walks the user through the usage pictures, advancing one image per tap on the OK button. A tap
 * counter drives the sequence, and the action bar's Up arrow can close the screen at any time.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class IntroductionActivity extends Activity {
	private int count = 0;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
		setContentView(R.layout.introduction);
		setTitle(getString(R.string.app_name)+":使い方");
	}
	public void onClickOk(View v){
		ImageView imageView = (ImageView)findViewById(R.id.image);
        // Taps 0 to 3 show introduction pictures 2 to 5. The fourth tap also relabels the button,
        // and the fifth tap closes the screen.
        if (count==0){
        	imageView.setBackgroundResource(R.drawable.introduction2);       	
        }else if (count==1){
        	imageView.setBackgroundResource(R.drawable.introduction3);       	
        }else if (count==2){
        	imageView.setBackgroundResource(R.drawable.introduction4);       	
        }else if (count==3){
        	imageView.setBackgroundResource(R.drawable.introduction5);
        	final Button Button01 = (Button) findViewById(R.id.OK);
        	Button01.setText("アプリへ");
        }else if (count==4){
        	finish();
        }
        count++;
	}
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }
}
