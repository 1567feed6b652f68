/*
 * Prints images and base64-encoded PDFs through PrinterHelper. A PDF is decoded into one cache
 * file, and each page is rendered to a 1080-pixel-wide bitmap. Each bitmap is then rotated and
 * scaled according to ImageOptions and sent to the printer with printAreaSize, Expanded and Print,
 * in that order. The JSCallback gets progress through invokeAndKeepAlive and final results or
 * errors through invoke. The remaining helpers save, split, join and compress bitmaps.
 */
package cn.sylazo.printermanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import cpcl.PrinterHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ImageUtils {

    /**
     * Stretches the whole source into a w-by-h bitmap with the source's config. The aspect ratio
     * is kept only when h comes from getHeight.
     */
    public static Bitmap scaleBitmap(Bitmap originBm, int w, int h) {
        Bitmap bm = Bitmap.createBitmap(w, h, originBm.getConfig());
        Canvas canvas = new Canvas(bm);
        Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        canvas.drawBitmap(originBm, null, rect, null);
        return bm;
    }

    /**
     * Keeps the aspect ratio for a new width and truncates the result. For example, scaling
     * 1080x1528 to width 832 gives 1528*832/1080 = 1177.1, which becomes 1177.
     */
    public static int getHeight(int w, int bmpWidth, int bmpHeight ) {
        return (int) ((w * 1.0 / bmpWidth) * bmpHeight);
    }

    /**
     * A 90-degree rotation swaps width and height, so a 1080x1528 page becomes 1528x1080 before
     * any scaling.
     */
    public static Bitmap rotateBitmap90(Bitmap originBm) {
        Matrix m = new Matrix();
        m.setRotate(90);// 90度
        return Bitmap.createBitmap(originBm, 0, 0, originBm.getWidth(), originBm.getHeight(), m, true);
    }

    /**
     * The digit part is \d*, so an empty string, "-" and "+" match, while "1.5" and " 3" do not.
     */
    public static boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * Always writes to the same temp.pdf in the cache directory and replaces any earlier copy, so
     * each call overwrites the previous PDF. Any exception, including malformed base64, returns
     * null instead of a file.
     */
    public static File base64ToPdf(Context context, String base64){
        File file = null;
        InputStream in = null;
        FileOutputStream out = null;
        BufferedOutputStream bos = null;
        try{
            file = new File(context.getCacheDir(), "temp.pdf");
            if (file.exists()){
                file.delete();
            }

            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            in = new ByteArrayInputStream(bytes);
            in = new BufferedInputStream(in);

            out = new FileOutputStream(file);
            bos = new BufferedOutputStream(out);

            // Copies in 2048-byte chunks until read returns -1 at the end of the decoded bytes.
            byte[] bytesPdf = new byte[2048];
            int len = in.read(bytesPdf);
            while (len != -1) {
                bos.write(bytesPdf, 0, len);
                len = in.read(bytesPdf);
            }
            // This flush matters because the finally block closes the FileOutputStream before the
            // buffered stream, so any bytes still buffered at that point would never reach the
            // file.
            bos.flush();
        }
        catch(Exception ex){
            ex.printStackTrace();
            LogUtil.e("xxx", ex.getMessage());
            return null;
        }
        finally{
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                if (bos != null) bos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Pages are scaled to 1080 pixels wide; e.g. a 595x842 page gives 842*1080/595 = 1528 rows.
     * Below API 21 (no PdfRenderer), or on any exception, the list is empty.
     */
    public static List<Bitmap> pdfToBitmap(File file){
        List<Bitmap> result = new ArrayList<>();
        final int labelWidth = 1080;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

                PdfRenderer renderer = new PdfRenderer(parcelFileDescriptor);
                final int pageCount = renderer.getPageCount();

                for (int i = 0; i < pageCount; i++) {
                    PdfRenderer.Page page = renderer.openPage(i);

                    int pageWidth = page.getWidth(); //获取PDF的宽高
                    int pageheight = page.getHeight();

                    // Multiplies before dividing so integer division loses only the final
                    // fraction.
                    int newHeight = pageheight * labelWidth / pageWidth;
                    Bitmap bitmap = Bitmap.createBitmap(labelWidth, newHeight, Bitmap.Config.ARGB_8888); //ARGB_8888

                    Canvas canvas = new Canvas(bitmap);

                    // A new ARGB_8888 bitmap starts fully transparent, so it is filled white first
                    // and transparent areas of the PDF then print as white.
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(bitmap, 0, 0, null);

                    page.render(bitmap, new Rect(0, 0, labelWidth, newHeight), null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); //渲染PDF
                    result.add(bitmap);

                    // PdfRenderer lets only one page be open at a time, so each page must be
                    // closed before the next openPage call.
                    page.close();
                }

                renderer.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            result.clear();
        }

        return result;
    }

    /**
     * Saves the bitmap as a JPEG at quality 78 and returns the file, or null on an IOException.
     * Once the output stream has been opened, the finally block recycles bmp, so the caller must
     * not draw or compress that bitmap afterwards.
     */
    public static File bitmapToImage(Bitmap bmp, File dir, String fileName)
    {
        FileOutputStream outputStream = null;
        try {
            File file= new File(dir, fileName);
            outputStream = new FileOutputStream(file);

            bmp.compress(Bitmap.CompressFormat.JPEG, 78, outputStream); //第二个参数表示压缩质量(0-100)
            outputStream.flush();
            outputStream.close();

            return file;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return null;
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();

                    //释放内存
                    bmp.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Names the files as prefix plus index plus ".jpg"; the prefix "page_" gives page_0.jpg,
     * page_1.jpg and so on. If any save fails, the list is cleared and returned empty, but files
     * already written stay in dir. mkdir creates only the last directory level.
     */
    public static List<File> bitmapsToImages(List<Bitmap> bitmaps, File dir, String fileNamePrefix)
    {
        List<File> list = new ArrayList<File>();

        if (!dir.exists()){
            dir.mkdir();
        }

        int count = bitmaps.size();

        for(int i = 0; i < count; i++){
            String fileName = fileNamePrefix + i + ".jpg";

            File f = bitmapToImage(bitmaps.get(i), dir, fileName);
            if (f == null){
                list.clear();
                break;
            }
            list.add(f);
        }

        return list;
    }

    /**
     * Needs a non-empty list, because the width is taken from the first image. Wider images are
     * cropped on the right, and narrower ones leave transparent pixels there.
     */
    public static Bitmap joinBitmapsVertically(List<Bitmap> imgs, int spacing){
        int width = 0;
        int height = 0;

        int i = 0;
        // 总高度按间距spacing计算
        for (Bitmap img : imgs) {
            // Total height counts spacing pixels after each image, minus one; e.g. heights 100 and
            // 200 with spacing 20 give 320.
            height += (img.getHeight() + spacing);
            LogUtil.e("xxx", "图片_" + i++ +"高度：" + img.getHeight());
        }
        // Removes the spacing that the loop added after the last image.
        height -= spacing;
        LogUtil.e("xxx", "拼接总高度：" + height);

        width = imgs.get(0).getWidth();

        Bitmap newImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); //存储拼接一张图片

        Canvas canvas = new Canvas(newImg);

        int top = 0;
        i = 0;
        for (Bitmap img : imgs) {
            canvas.drawBitmap(img, 0f, top, null);
            top += (img.getHeight() + spacing);
            LogUtil.e("xxx", "拼接图片_" + i++ +"top:" + top);
        }

        return newImg;
    }

    /**
     * 对Bitmap进行质量压缩
     */
    public static Bitmap   compressImage(Bitmap   bmp,  int maxkb)   {
        ByteArrayOutputStream   baos   =   new   ByteArrayOutputStream();
        int   quality   =   100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        LogUtil.d("Bitmap","before"+baos.toByteArray().length);
        // Lowers the JPEG quality in steps of 5, starting from 100, until the size is at most
        // maxkb or the quality reaches 0. Size is counted in whole KB by integer division, so 1500
        // bytes counts as 1. The decoded result has the same pixel size as the input, not a
        // smaller one.
        while   (   baos.toByteArray().length   /   1024   >maxkb  &&  quality > 0)   {
            baos.reset();
            quality   -=   5;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        LogUtil.d("Bitmap","After"+baos.toByteArray().length);
        ByteArrayInputStream   isBm   =   new   ByteArrayInputStream(   baos.toByteArray());
        return   BitmapFactory.decodeStream(isBm,   null,   null);
    }

    /**
     * Malformed base64 makes Base64.decode throw IllegalArgumentException, while bytes that are
     * not an image make the method return null.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    //长图片分割
    public static List<Bitmap> splitImage(Bitmap originBm, int sliceheight) {
        List<Bitmap> list = new ArrayList<Bitmap>();
        if (originBm == null) {
            return list;
        }

        //原图总高度
        int totalheight = originBm.getHeight();

        // 计算可以切成几份
        int count = (int) Math.ceil(totalheight / (double) sliceheight);
        int width = originBm.getWidth();
        LogUtil.e("xxx", "count: " + count);

        // 依次生成小图片
        for (int i = 0; i < count; i++) {
            // 生成此次的高，起始坐标
            int curHeight = sliceheight;
            // Only the last slice can be shorter: a height of 250 with slices of 100 gives a count
            // of 3 and slices of 100, 100 and 50.
            if ((i + 1) * sliceheight > originBm.getHeight()) {
                curHeight = originBm.getHeight() - i * sliceheight;
            }
            int startY = i * sliceheight;

            LogUtil.e("xxx", "start-y: " + startY + "--curHeight: " + curHeight);

            // Each slice is cut from originBm at full width, from startY down curHeight rows.
            Bitmap bitmapPartial = Bitmap.createBitmap(originBm, 0, startY, width, curHeight);
            list.add(bitmapPartial);
        }

        return list;
    }


    /**
     * Adds 40 white rows below the image by joining a blank bitmap with no spacing.
     */
    private static Bitmap appendBlank(Bitmap originBm) {
        Bitmap emptyBm = Bitmap.createBitmap(originBm.getWidth(), 40, Bitmap.Config.ARGB_8888);
        emptyBm.eraseColor(Color.WHITE);

        List<Bitmap> list = new ArrayList<Bitmap>();
        list.add(originBm);
        list.add(emptyBm);

        return joinBitmapsVertically(list, 0 );
    }

    /**
     * Sends a keep-alive progress message after each stage that succeeds. An error ends the call
     * with invoke and no success message. When a page fails, printImage has already reported the
     * error, so only full success sends "打印成功".
     */
    public static void printPdf(Context context, String text, JSONObject imgOptionsJSON, JSCallback callback){
        File fPdf = base64ToPdf(context, text);
        if (fPdf == null){
            LogUtil.e("xxx", "转换base64为PDF文件失败。");
            callback.invoke(Utils.getErrorResponse("转换base64为PDF文件失败。"));
            return;
        }
        else{
            LogUtil.e("xxx", "转换base64为PDF文件完成。");
            callback.invokeAndKeepAlive(Utils.getNormResponse("转换base64为PDF文件完成。", null));
        }

        List<Bitmap> bitmaps = pdfToBitmap(fPdf);
        if (bitmaps == null || bitmaps.isEmpty()) {
            LogUtil.e("xxx", "从PDF文件中提取bitmap失败。");
            callback.invoke(Utils.getErrorResponse("从PDF文件中提取bitmap失败。"));
            return;
        }
        else{
            LogUtil.e("xxx", "从PDF文件中提取bitmap完成。总页数：" + bitmaps.size() );
            callback.invokeAndKeepAlive(Utils.getNormResponse("从PDF文件中提取bitmap完成。", null));
        }

        boolean isPrintSuccess = true;

        // Pages print in order; isPrintSuccess ends false if any page fails.
        for (Bitmap bitmap: bitmaps){
            // The non-short-circuit & still calls printImage for the pages that follow, so a
            // failed page does not stop the rest from printing.
            isPrintSuccess = isPrintSuccess & printImage(bitmap, imgOptionsJSON, callback);
        }

        if (isPrintSuccess) {
            callback.invoke(Utils.getNormResponse("打印成功", null));
        }
    }

    public static boolean printImage(Bitmap bitmap, JSONObject imgOptionsJSON, JSCallback callback){
        try {
            ImageOptions imgOptions = new ImageOptions(imgOptionsJSON);
            // Rotation comes before scaling, so the width option applies to the rotated image.
            if (imgOptions.isRotate){
                bitmap = rotateBitmap90(bitmap);
            }

            if (imgOptions.width != 0){
                bitmap = scaleBitmap(bitmap, imgOptions.width, getHeight(imgOptions.width, bitmap.getWidth(), bitmap.getHeight()));
            }

            // The print area height comes from the final bitmap, after rotation and scaling, so
            // the area matches the image actually sent.
            int bmpHeight = bitmap.getHeight();
            PrinterHelper.printAreaSize(imgOptions.offset, imgOptions.horizontal, imgOptions.vertical, bmpHeight + "", imgOptions.qty);

            // The Expanded result is checked only when Print does not return a positive value. It
            // then separates an out-of-range image (-1) from other failures.
            int isExpand = PrinterHelper.Expanded(imgOptions.x, imgOptions.y, bitmap, imgOptions.algType, imgOptions.light);

            // Success is decided only by Print() > 0. A failed print where Expanded did not return
            // -1 is reported as a print failure.
            if (PrinterHelper.Print() > 0) {
                return true;
            }
            else if (isExpand == -1){
                callback.invoke(Utils.getResponse(-1, "图片的宽度或者高度超出打印机的范围", null));
                return false;
            }
            callback.invoke(Utils.getErrorResponse("打印失败"));
        }
        catch (Exception ex){
            // Any exception, including one raised while reading options, is reported with code 0
            // and the exception's message.
            callback.invoke(Utils.getResponse(0, ex.getMessage(), null));
            return false;
        }

        return false;
    }

    /**
     * decodeFile returns null for a missing or unreadable file, which is reported before any
     * printer call.
     */
    public static boolean printImage(String filePath, JSONObject imgOptionsJSON, JSCallback callback){
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null){
            callback.invoke(Utils.getErrorResponse("转换图片为Bitmap失败"));
            return false;
        }

        return printImage(bitmap, imgOptionsJSON, callback);
    }

}
