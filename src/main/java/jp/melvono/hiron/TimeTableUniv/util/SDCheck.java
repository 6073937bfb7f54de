/*
 * Reports whether external storage is mounted for reading and writing. For every other state it
 * shows a long Japanese toast naming the state (read-only, removed, shared over USB, bad removal,
 * checking, unsupported file system, unmountable or unmounted), with a generic message for
 * anything else.
 */
package jp.melvono.hiron.TimeTableUniv.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

public class SDCheck {
	//return true:SDカード有り、false:SDカード無し
    public boolean check(Context context){
        //SDチェック
    	String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED returns true; the state is compared without regard to case.
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
            // ＳＤカードは存在して読み書き可能
        	return true;
        }
        else if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            // ＳＤカードは存在して読み込み専用
        	Toast.makeText(context, "SDカードが装着されていますが、読み取り専用・書き込み不可です", Toast.LENGTH_LONG).show();
        }
        else if (state.equalsIgnoreCase(Environment.MEDIA_REMOVED)) {
            // ＳＤカードは存在しない
        	Toast.makeText(context, "SDカードが装着されていません", Toast.LENGTH_LONG).show();
        }
        else if (state.equalsIgnoreCase(Environment.MEDIA_SHARED)) {
            // ＳＤカードが装着されているがＰＣとＵＳＢ接続中
        	Toast.makeText(context, "SDカードが装着されていますが、USBストレージとしてPCなどにマウント中です", Toast.LENGTH_LONG).show();
        }
        else if (state.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL)) {
            // ＳＤカードのアンマウントをする前にＳＤを取り外した
        	Toast.makeText(context, "SDカードのアンマウントをする前に、取り外しました", Toast.LENGTH_LONG).show();
        }
        else if (state.equalsIgnoreCase(Environment.MEDIA_CHECKING)) {
            // ＳＤカードのチェック中！
        	Toast.makeText(context, "SDカードのチェック中です", Toast.LENGTH_LONG).show();
        }
        else if (state.equalsIgnoreCase(Environment.MEDIA_NOFS)) {
            // ＳＤカードはあるがサポートされていないファイルシステム
        	Toast.makeText(context, "SDカードは装着されていますが、サポートされていないファイルシステムを利用しています", Toast.LENGTH_LONG).show();
        }
        else if (state.equalsIgnoreCase(Environment.MEDIA_UNMOUNTABLE)) {
            // ＳＤカードは存在するけどマウントができない！
        	Toast.makeText(context, "SDカードは装着されていますが、マウントすることができません", Toast.LENGTH_LONG).show();
        }
        else if (state.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)) {
            // ＳＤカードは存在してますがマウントできません！
        	Toast.makeText(context, "SDカードは存在していますが、マウントすることができません", Toast.LENGTH_LONG).show();
        }
        else {
            // ＳＤカードは使えない状態
        	Toast.makeText(context, "SDカードは利用不可能です", Toast.LENGTH_LONG).show();
        }
        // Every branch except MEDIA_MOUNTED reaches this line after its toast, so the caller gets
        // false and the user has already seen the reason. The context must be able to show a
        // toast.
        return false;
    }
}
