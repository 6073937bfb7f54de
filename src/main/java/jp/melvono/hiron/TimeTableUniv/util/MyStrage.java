package jp.melvono.hiron.TimeTableUniv.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class MyStrage {
    
	/**
	 * Cached card root with no trailing slash; getMount_sd fills it and pathCheck reads it
	 * directly.
	 */
	private String SDpath = "";
	/**
	 * Cached primary external storage root with no trailing slash; getExStorage fills it lazily
	 * and pathCheck reads it directly.
	 */
	private String ExStrage = "";
	
	//内部ストレージのパスを取得
    public String getExStorage(){
        // The root is resolved only on the first call, and later calls return the cached value. A
        // trailing slash is cut, so "/storage/emulated/0/" becomes "/storage/emulated/0", but a
        // lone "/" is kept because of the length check.
        if(ExStrage.length() == 0) {
        	ExStrage = Environment.getExternalStorageDirectory().getPath();
            if(ExStrage.length() > 1 && "/".equals(ExStrage.substring(ExStrage.length()-1))){
            	ExStrage = ExStrage.substring(0, ExStrage.length()-1);
            }
        }
        return ExStrage;
    }	
    
	//外部ストレージのパスを取得
    public String getMount_sd(){
    	// The fstab scan runs only while nothing is cached; once a root is stored, every later
    	// call returns it unchanged.
    	if(SDpath.length() == 0) {
	        List<String> listm = new ArrayList<String>();
	        Scanner sc = null;
	        try {
	            // マウントされているデバイスのリストを作成
	            File f = new File("/system/etc/vold.fstab");
	            sc = new Scanner(new FileInputStream(f));
	            while (sc.hasNextLine()) {
	                String line = sc.nextLine();
	                if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
	                    // Tabs become single spaces before the split, so the third token is the
	                    // mount point only when fields are separated by one space or tab; for
	                    // example "dev_mount sdcard /mnt/sdcard auto ..." gives "/mnt/sdcard".
	                    String m[] = line.replaceAll("\t", " ").split(" ");
	                    String path = m[2];
	                    if (!listm.contains(path)) {
	                        listm.add(path);
	                    }
	                }
	            }
	            sc.close();

	            // Env.getExternalStorageDirectory() がリムーバブルデバイスでなければ
	            // マウントデバイスのリストから除外する
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	                // A non-removable primary storage is not a card, so its path is dropped from
	                // the candidates; this check runs only on API 9 and above.
	                if (!Environment.isExternalStorageRemovable()) {
	                    listm.remove(Environment.getExternalStorageDirectory().getPath());
	                }
	            }

	            // マウントされているかどうか確認
	            for (int i = 0; i < listm.size(); i++) {
	                if (!isMounted(listm.get(i))) {
	                    // Stepping i back after a removal keeps the next element, which has
	                    // shifted into slot i, from being skipped.
	                    listm.remove(i--);
	                }
	            }
	            // The first mounted candidate, in fstab order, wins.
	            if (listm.size() > 0) {
	            	SDpath = listm.get(0);
	            }
	            if (SDpath.length() > 1 && "/".equals(SDpath.substring(SDpath.length()-1))) {
	            	SDpath = SDpath.substring(0, SDpath.length()-1);
	            }
        
	        } catch (FileNotFoundException e) {
	        	// On devices without vold.fstab, the primary storage root is used as the card
	        	// root.
	        	SDpath = getExStorage();
	        } finally {
	            if (sc != null) {
	                sc.close();
	            }
	        }
    	}

    	// When no candidate survived, the primary root is cached and returned instead.
    	if(SDpath.length() == 0){
	    	SDpath = getExStorage();
    	}
    	return SDpath;
    }
    
    /*
	 * デバイスがマウントされているかどうかの確認
	 */
	public boolean isMounted(String mount) {
	    Scanner sc = null;
	    try {
	        File f = new File("/proc/mounts");
	        sc = new Scanner(new FileInputStream(f));
	        while (sc.hasNextLine()) {
	            String line = sc.nextLine();
	            // This is a plain substring test, so the given path also matches any line that
	            // merely contains it, whether as the device or the mount point.
	            if (line.contains(mount)) {
	                return true;
	            }
	        }
	    } catch (FileNotFoundException e) {
	    } finally {
	        if (sc != null) {
	            sc.close();
	        }
	    }
	    // This is also reached when /proc/mounts cannot be opened, in which case every candidate
	    // counts as unmounted.
	    return false;
	}
    
	
	
	//指定されたパスをチェックしてフルパスを返す
	//makeDirsLast : ファイル名以外のパスが無い場合に作成するかどうか。true : 作成する
	public String pathCheck(String path, Boolean makeDirsLast){
		String fullPath;
		int checked = 0;
        // Splitting an absolute path yields an empty first element: "/storage/emulated/0/App/a.db"
        // gives ["", "storage", "emulated", "0", "App", "a.db"]. checkStrage matches the cached
        // roots against this array.
        String[] dirs = path.split("/");

        //内部ストレージに存在する場合
        if(checkStrage(dirs, ExStrage) > 0){
        	checked = checkStrage(dirs, ExStrage);
        	fullPath = ExStrage + "/";
        }
        //外部ストレージに存在する場合
        else if(checkStrage(dirs, SDpath) > 0){
        	checked = checkStrage(dirs, SDpath);
        	fullPath = SDpath + "/";
        }
        //相対パスの場合
        else {
        	// A path under neither root is treated as relative; before KitKat it is always placed
        	// under the card root.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        		fullPath = SDpath + "/";
        	}
        	else {
	        	// Androidにバックアップパスが存在するかどうかチェックする
	        	File dirCheck = new File(SDpath + path);
	        	// SDpath and path are joined without a separator, so this check expects path to
	        	// start with "/". If nothing exists there, the primary root is used.
	        	if(dirCheck.exists()){
	            	fullPath = SDpath + "/";
	        	}
	        	else{
	            	fullPath = ExStrage + "/";
	        	}
        	}
        }
        // Starting at checked skips the segments the root already covers. In the example above
        // with root "/storage/emulated/0", checked is 4, so only "App" is appended, giving
        // "/storage/emulated/0/App/"; "a.db" is added after the loop.
        for(int i = checked; i < dirs.length - 1; i++){
        	// Empty segments, from a leading or doubled slash, are skipped.
        	if(dirs[i].length() != 0){
        		fullPath += dirs[i] + "/";
        		File checkDir = new File(fullPath);
        		// ディレクトリが無ければ作成する
        		if(checkDir.exists() == false && makeDirsLast == true){
        			// mkdir creates one level only, which is enough because the loop visits
        			// parents before children.
        			checkDir.mkdir();
        		}
        	}
        }
        //ファイル名を付加
        fullPath += dirs[dirs.length-1];
        return fullPath;
	}    
    
	//ストレージパスと一致するかどうかチェック
	private int checkStrage(String[] myDir, String checkDir){
		// Returns how many leading elements of myDir the root covers, or 0 when they do not match.
		// For example, root "/storage/emulated/0" splits into 4 elements, so a matching path gets
		// 4, which pathCheck uses as its start index.
		String[] dirs = checkDir.split("/");
		if(dirs.length > myDir.length)
			return 0;
		//[0]はルートパスで""なので1から
		for(int i = 1; i < dirs.length; i++){
			if(dirs[i].equals(myDir[i]) == false){
				return 0;
			}
		}
		return dirs.length;
	}
	
    public String UriToPath(Context context, String uriStr){
    	String ret = "";    	
        
        //If the photo has imported on the app, it has uriStr with "content://...."
        if(uriStr.length() > 10 && "content://".equals(uriStr.substring(0, 10))){
            Uri imageUri = Uri.parse(uriStr);
            Cursor cursor = null;
            try{
                cursor = context.getContentResolver().query(imageUri,null,null,null,null);
                // A null cursor, an empty result or a missing DATA column throws here; the
                // exception is swallowed and ret stays empty.
                cursor.moveToFirst();
                // URIから画像のData（MediaStore.Imagesのデータ）をcursor経由で取得
                ret = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                ret = omitSdPath(ret);
            }catch(Exception e){
            }finally{
                if(cursor != null) cursor.close();
            }
        }
        else if(uriStr.length() > 7 && "file://".equals(uriStr.substring(0, 7))){
            ret = uriStr.substring(7);
        }
    	return ret;
    }
    
    //SDカードパスを省略
    private String omitSdPath(String path){
    	// The card root is cut off when the path starts with it, so "/mnt/sdcard/DCIM/a.jpg" with
    	// root "/mnt/sdcard" gives "/DCIM/a.jpg". The leading slash kept here is what PathToUri
    	// and getBackupPath later append to a root. A path equal to the root is not cut.
    	String sd = getMount_sd();
		if(path.length() > sd.length() && sd.equals(path.substring(0, sd.length()))){
			return path.substring(sd.length(), path.length());
		}
		return omitFileScheme(path);
    }
	
    //file://スキームを省略
    private String omitFileScheme(String uri){
		if(uri.length() > 7 && "file://".equals(uri.substring(0, 7))){
			return uri.substring(7); 
		}
		return uri;
    }    
    
    public String PathToUri(Context context, String uriStr, String pathStr){
    	//Uriを取得
        Cursor c = null;
        try {
     	   //SDカードパスを省略して検索する
            // パスと一致するデータをMediaStoreから取得
            c = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.MediaColumns.DATA + " LIKE ?",
                    new String[] {pathStr},
                    null
            );
            // LIKE gets no added wildcards, so it matches pathStr itself, ASCII
            // case-insensitively, with any % or _ in it acting as wildcards. With no row, the next
            // call throws and control moves on to the file checks.
            c.moveToFirst();
     	   //idからuriを作成
            int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
     	   
            // The row's _ID is appended to the external images base URI; the finally block closes
            // the cursor after this value is built.
            return "content://media/external/images/media/" + id;
        }catch (Exception e1) {
     	   //底へ進む
        } finally {
            if (c != null) c.close();
        }
     	   
        //パスが有効なら、ファイル型で挿入する
        //ファイルが存在すれば
        String tmpPath = pathStr;
        File f = new File(tmpPath);
        if(f.exists()){
            //uriに変換
            final Uri fileUri = Uri.fromFile(f);
            if(fileUri == null){
            }
            else{
                return fileUri.toString();
            }
        }
        
        //バックアップパスから取得する
        tmpPath = getMount_sd() + pathStr;
        // pathStr is expected to start with "/", as omitSdPath leaves it, so joining it to the
        // card root gives a full path.
        f = new File(tmpPath);
        //ファイルが存在すれば
        if(f.exists()){
            //uriに変換
            //データベースから取得
            try{
                c = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.MediaColumns.DATA + " =?",
                        new String[] {tmpPath},
                        null
                );
                c.moveToFirst();
                //idからuriを作成
                int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
         	   
                return "content://media/external/images/media/" + id;
            }catch (Exception e) {
                final Uri fileUri = Uri.fromFile(f);
                if(fileUri == null){
                }
                else{
                    return fileUri.toString();
                }
            } finally {
                if (c != null) c.close();
            }
        }
     	   
        //内部ストレージパスから取得
        tmpPath = getExStorage() + pathStr;
        f = new File(tmpPath);
        //ファイルが存在すれば
        if(f.exists()){
            //uriに変換
            //データベースから取得
            try{
                // Only this candidate queries the internal images table and builds an internal
                // content URI; the other prefixed candidates use the external table.
                c = context.getContentResolver().query(
                        MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                        null,
                        MediaStore.MediaColumns.DATA + " =?",
                        new String[] {tmpPath},
                        null
                );
                c.moveToFirst();
                //idからuriを作成
                int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
         	   
                return "content://media/internal/images/media/" + id;
            }catch (Exception e) {
                final Uri fileUri = Uri.fromFile(f);
                if(fileUri == null){
                }
                else{
                    return fileUri.toString();
                }
            } finally {
                if (c != null) c.close();
            }
        }
        //内部ストレージかつ大文字パスから取得
        tmpPath = getExStorage() + pathStr.toUpperCase();
        // The whole relative path is uppercased, so "/dcim/a.jpg" becomes "/DCIM/A.JPG".
        f = new File(tmpPath);
        //ファイルが存在すれば
        if(f.exists()){
            //uriに変換
            //データベースから取得
            try{
                c = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.MediaColumns.DATA + " =?",
                        new String[] {tmpPath},
                        null
                );
                c.moveToFirst();
                //idからuriを作成
                int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
         	   
                return "content://media/external/images/media/" + id;
            }catch (Exception e) {
                final Uri fileUri = Uri.fromFile(f);
                if(fileUri == null){
                }
                else{
                    return fileUri.toString();
                }
            } finally {
                if (c != null) c.close();
            }
        }
        //外部ストレージかつ大文字パスから取得
        tmpPath = getMount_sd() + pathStr.toUpperCase();
        f = new File(tmpPath);
        //ファイルが存在すれば
        if(f.exists()){
            //uriに変換
            //データベースから取得
            try{
                c = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.MediaColumns.DATA + " =?",
                        new String[] {tmpPath},
                        null
                );
                c.moveToFirst();
                //idからuriを作成
                int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
         	   
                return "content://media/external/images/media/" + id;
            }catch (Exception e) {
                final Uri fileUri = Uri.fromFile(f);
                if(fileUri == null){
                } else {
                    return fileUri.toString();
                }
            } finally {
                if (c != null) c.close();
            }
        }
     	   
    	//全て無理ならそのまま
        return uriStr;
    }

	/**
	 * Finds an existing file for a stored path, using PathToUri's candidate order without
	 * MediaStore: the path as given, under the card root, under the primary root, then under both
	 * roots with the path uppercased. For example, "/App/a.db" is tried as is, then as
	 * getMount_sd() + "/App/a.db".
	 */
	public String getBackupPath(String AppDataPath) {
        String ret = AppDataPath;
        String tmpPath = AppDataPath;
        
        //ファイルが存在すれば、そのままで返す
        File f = new File(tmpPath);
        if(f.exists()){
            return ret;
        }
        
        //バックアップパスから取得する
        tmpPath = getMount_sd() + AppDataPath;
        f = new File(tmpPath);
        //ファイルが存在すれば
        if(f.exists()){
            ret = tmpPath;
            return ret;
        }

        //内部ストレージパスから取得
        tmpPath = getExStorage() + AppDataPath;
        f = new File(tmpPath);
        //ファイルが存在すれば
        if(f.exists()){
            ret = tmpPath;
            return ret;
        }
        //内部ストレージかつ大文字パスから取得
        tmpPath = getExStorage() + AppDataPath.toUpperCase();
        f = new File(tmpPath);
        //ファイルが存在すれば
        if(f.exists()){
            ret = tmpPath;
            return ret;
        }
        //外部ストレージかつ大文字パスから取得
        tmpPath = getMount_sd() + AppDataPath.toUpperCase();
        f = new File(tmpPath);
        //ファイルが存在すれば
        if(f.exists()){
            ret = tmpPath;
            return ret;
        }
        // When no candidate exists, the input comes back unchanged, so callers must still check
        // that it exists.
        return ret;
    }
}
