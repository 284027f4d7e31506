/*
 * Loads a table of emoticon faces once per process from the face asset, where each line gives a
 * drawable name and a code. It keeps the entries whose bitmap decodes and appends a delete entry
 * with empty tag and code. getFaces returns that shared list, findFace looks up an entry by code,
 * and replaceExpressions scans a SpannableString with a pattern and lays image spans over the
 * matched codes.
 */
package com.evrovan.health.read;

import org.apache.commons.io.IOUtils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import com.evrovan.health.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionHelper {
	/**
	 * Static, so all instances share one table; an IOException leaves it partly filled but
	 * non-null, so loading is not attempted again.
	 */
	private static List<FaceEntry> faces;
	private Context context;

	public ExpressionHelper(Context context) {
		this.context = context;
	}
	
	public List<FaceEntry> getFaces() {
		loadFaces();
		return faces;
	}
	
	private void loadFaces() {
		if (faces == null) {
			faces = new ArrayList<FaceEntry>();
			try {
				InputStream in = context.getResources().getAssets().open("face");
				String text = IOUtils.toString(in, "UTF-8");
				in.close();
				// Lines are split on CRLF and each line on commas, so a line "a1,x1" yields
				// drawable name a1 and code x1.
				String[] allLines = text.split("\r\n");
				
				for (String s : allLines) {
					String[] pic = s.split(",");
					String alt = pic[0];
					String code = pic[1];
					
					Bitmap bitmap = loadFaceBitmap(alt);
					// Faces whose drawable does not decode to a bitmap are left out.
					if (bitmap != null) {
						faces.add(new FaceEntry(bitmap, alt, code));
					}
				}
				
				Bitmap delBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.comment_face_delete_ic);
				// Appended last, after all asset faces, as the delete key.
				faces.add(new FaceEntry(delBitmap, "", ""));

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private Bitmap loadFaceBitmap(String fileName) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		// Looks up the name as a drawable in the app's own package; getIdentifier returns 0 for an
		// unknown name.
		final int resID = context.getResources().getIdentifier(fileName, "drawable", appInfo.packageName);
		return BitmapFactory.decodeResource(context.getResources(), resID);
	}	
	
	public CharSequence replaceExpressions(CharSequence result) {
		loadFaces();
		
		Pattern pattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);
		try {
			// Spans are set only on SpannableString input; any other CharSequence fails the cast
			// inside the try, is logged, and is returned unchanged.
			SpannableString container = (SpannableString) result;
			applySpans(context, container, pattern, 0);
		} catch (Exception e) {
			Log.e("dealExpression", e.getMessage());
		}
		return result;
	}
	
	/**
	 * After setting a span, recurses from the end of that match with a fresh matcher and stops the
	 * current loop, so each recursion level places one face. Matches before start are skipped, and
	 * a match with no face is passed over while scanning continues.
	 */
	private void applySpans(Context context, SpannableString container, Pattern pattern, int start) throws Exception {
		Matcher matcher = pattern.matcher(container);
		while (matcher.find()) {
			String key = matcher.group();
			if (matcher.start() < start) {
				continue;
			}
			FaceEntry f = findFace(key);
			if (f != null) {
				ImageSpan imageSpan = new ImageSpan(context, f.icon);
				int offset = key.length() + matcher.start();
				container.setSpan(imageSpan, matcher.start(), offset, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				
				if (offset < container.length()) {
					applySpans(context, container, pattern, offset);
				}
				break;
			}
		}
	}
	
	/**
	 * Linear search by code; returns null when the table is empty or no code matches.
	 */
	public FaceEntry findFace(String code) {
		FaceEntry face = null;
		
		if (faces != null && faces.size() > 0) {
			for (FaceEntry f : faces) {
				if (f.code.equals(code)) {
					return f;
				}
			}
		}
		
		return face;
	}

	public static class FaceEntry {
		public Bitmap icon;
		public final String tag;
		public final String code;

		public FaceEntry(Bitmap icon, String tag, String code) {
			this.icon = icon;
			this.tag = tag;
			this.code = code;
		}
	}
}
