/*
 * Static helpers for text and assets. Ischinese and AddPunctual work on strings alone.
 * CopyAssetToSdcard and getDrawableFromAssets read assets through the shared static context, so
 * setContext must run before them. ImageUtil converts between bitmaps and drawables for the
 * drawable helpers.
 */
package Tookit;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Tool extends Activity{
	public static Context context = null;
	
	public static void setContext(Context _context) {
		context = _context;
	}
	
	//判断字符是否为中文
	public static boolean Ischinese(String line) {
		boolean flag = false;
		byte[] byteArray = line.getBytes();
		// Each lead byte sets the step: 0xxxxxxx is one byte, 110xxxxx two, 1110xxxx three and
		// 11110xxx four, which is UTF-8, the charset getBytes yields on Android. Only three-byte
		// characters are tested: for "好" the lead 0xE5 masks to 0xE0, no punctuation matches, and
		// the result is true at once, while "，" matches and is skipped.
		for (int i = 0; i < byteArray.length;) {
			byte temp = byteArray[i];
			if ((temp&0xf0) == 0xe0) {
				boolean isPunctual = false;
				for (int j = 0; j < punctual.length; j++) {
					byte[] punctualByte = punctual[j].getBytes();
					boolean tempFlag = true;
					for (int k = 0; k < punctualByte.length; k++) {
						if (byteArray[i + k] != punctualByte[k]) {
							tempFlag = false;
							break;
						}
					}
					if (tempFlag) {
						isPunctual = true;
						break;
					}
				}
				if (!isPunctual) {
					flag = true;
					break;
				}
				else i+=3;
			}
			if ((temp&0xe0) == 0xc0) {
				i+=2;
			}
			if ((temp&0x80) == 0) {
				i++;
			}
			if ((temp&0xf8) == 0xf0) {
				i+=4;
			}
		}
		System.out.println("中文：" + flag);
		return flag;
	}
	/**
	 * Marks that do not count as Chinese. Matching starts at a three-byte lead, and a match then
	 * skips three bytes.
	 */
	private static final String[] punctual = {"，", "。", "？", "！", "’", "；", "：", "－"};
	
	//检查句末是否已经有标点符号，若没有就加上一个
	public static String AddPunctual(String line, boolean isChinese) {
		if (line==null || line.trim().length()==0) {
			return line;
		}
		else {
			boolean flag = false;
			String[] punctualSet = {".", "?", "!", "。", "？", "！"};
			String ending = line.substring(line.length() - 1);
			System.out.println("ending:" + ending);
			for (int i = 0; i < punctualSet.length; i++) {
				if (punctualSet[i].equals(ending)) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				line += isChinese ? "。" : ".";
			}
			return line;
		}
	}
	
	//递归复制assets里的文件到指定文件路径
	public static void CopyAssetToSdcard(String inputPath, String outputPath) {
		try {
		    String[] fileList = context.getAssets().list(inputPath);
		    if(fileList.length != 0){
		        for(int i=0;i<fileList.length;i++){
                    if(fileList[i].equals("images") || fileList[i].equals("webkit") || fileList[i].equals("sounds"))
                        continue;
                    String temp;
		            if(inputPath == ""){
		                temp = fileList[i];
		            }else {
		                temp = inputPath + "/" + fileList[i];
		            }
		            if(fileList[i].indexOf(".") == -1){
		                CopyAssetToSdcard(temp , outputPath + "/" + fileList[i]);
		            }else{
	                    File file = new File(outputPath, fileList[i]);
	                    File parent = file.getParentFile(); 
	                    if (!parent.exists()) {  
	                        parent.mkdirs();  
	                    }
	                    file.createNewFile();
	                    System.out.println("write file:" + file.getPath());
		                try (OutputStream fileOutputStream = new FileOutputStream(file);
		                        InputStream inputStream = context.getAssets().open(temp)) {
		                    byte[] buff = new byte[1024];
		                    int len;
		                    while ((len = inputStream.read(buff)) > 0){
		                        fileOutputStream.write(buff, 0, len);
		                    }
		                }
		            }
		        }            
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}

	/**
	 * skinType 2 and "bg" load skin/2/bg.png. If opening fails, the bitmap stays null and is still
	 * passed to ImageUtil.
	 */
	public static Drawable getDrawableFromAssets(int skinType, String fileName) {
		Bitmap image = null;
		String name = "skin/" + skinType + "/" + fileName + ".png";
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open(name);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ImageUtil.bitmapToDrawable(image);
	}

	public static void recycleBitmapResource(Drawable drawable) {
		if (drawable != null) {
			Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}
