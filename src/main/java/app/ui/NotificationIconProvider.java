/*
 * Draws notification large icons: a drawable scaled to 70% of the system large-icon height,
 * centred on a filled circle of a chosen color. One bitmap each is cached for the normal, end and
 * alarm states. Each getter reads its state's color from the config preferences and rebuilds its
 * bitmap only when that color differs from the cached one. In legacy mode the normal and end
 * getters return null, while the alarm getter has no such check.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import org.mivinia.multitimer.MultiTimerApplication;
import org.mivinia.multitimer.R;

public final class NotificationIconProvider {
	
	public Context context = null;
	
	public MultiTimerApplication app = null;
	
	/**
	 * Cached bitmaps, null until first built; each is reset to null when its paired color field
	 * changes.
	 */
	public Bitmap normalIcon = null;	
	public Bitmap endIcon = null;
	public Bitmap alarmIcon = null;
	/**
	 * Colors the cached bitmaps were drawn with. A start value of 0 only affects the first
	 * comparison, since a null bitmap is built either way.
	 */
	public int normalColor = 0;
	public int endColor = 0;
	public int alarmColor = 0;
	
	public NotificationIconProvider(Context context) {
		this.context = context;
		app = (MultiTimerApplication) context.getApplicationContext();
	}
	
	public final Bitmap createIcon(int iconId, int circleColor) {
		
		// Notification Icon (Large icon)
		Resources res = context.getResources();
		int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		// E.g. height 64 gives iconSize 44 (44.8 truncated) and adjust (64 - 44) / 2 = 10 on each
		// side.
		int iconSize = (int) (height * 0.7f);

		// Scaled bitmap
		Bitmap source = BitmapFactory.decodeResource(res, iconId);
		Bitmap rescaled = Bitmap.createScaledBitmap(source, iconSize, iconSize, false);

		// Big bitmap
		Bitmap bmp = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);

		// proc
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, height, height);
		RectF rectF = new RectF(rect);
		// Example: height 96 gives iconSize 67 and adjust 14, so the icon spans 14 to 81 and the
		// odd leftover pixel falls on the right.
		int adjust = (height - iconSize) / 2;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(circleColor);
		canvas.drawOval(rectF, paint);		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		canvas.drawBitmap(rescaled, adjust, adjust, paint);
		// Only the scaled copy is recycled, after its pixels have been drawn into bmp.
		rescaled.recycle();
		
		return bmp;
		
	}
	
	public final Bitmap getAlarmIcon() {
		
		// Check cached icon color
		int currentColor = app.getConfigPrefs().getInt("alarm_notif_color", context.getResources().getColor(R.color.default_alarm_notif_color));
		// A changed preference color drops the cached bitmap, so the branch below rebuilds it in
		// the new color.
		if (alarmColor != currentColor) {
			alarmColor = currentColor;
			alarmIcon = null;
		}

		if (alarmIcon != null) {
			return alarmIcon;
			
		// Create
		} else {
			Bitmap bmp = createIcon(R.drawable.notif_alarm_large, currentColor);
			alarmIcon = bmp;
			return bmp;
		}		
		
	}	
	
	public final Bitmap getEndIcon() {
		
		// In legacy mode no large icon is produced and the cache is left as it is.
		if (isLegacyNotificationMode()) {
			return null;
		}
		
		int currentColor = app.getConfigPrefs().getInt("end_notif_color", context.getResources().getColor(R.color.default_notification_color));
		if (endColor != currentColor) {
			endColor = currentColor;
			endIcon = null;
		}

		if (endIcon != null) {
			return endIcon;
			
		// Create
		} else {
			Bitmap bmp = createIcon(R.drawable.notif_fin, currentColor);
			endIcon = bmp;
			return bmp;
		}		
			
	}
	
	public final Bitmap getNormalIcon() {
		
		if (isLegacyNotificationMode()) {
			return null;
		}
		
		// Check cached icon color
		int currentColor = app.getConfigPrefs().getInt("norm_notif_color", context.getResources().getColor(R.color.default_notification_color));
		if (normalColor != currentColor) {
			normalColor = currentColor;
			normalIcon = null;
		}

		if (normalIcon != null) {
			return normalIcon;
			
		// Create
		} else {
			Bitmap bmp = createIcon(R.drawable.notif_normal, currentColor);
			normalIcon = bmp;
			return bmp;
		}		
			
	}
	
	// Legacy mode only applies below API 24 when the preference is set
	public final boolean isLegacyNotificationMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return false;
			
		} else {
			SharedPreferences configPrefs = app.getConfigPrefs();
			return configPrefs.getBoolean("u_o_n_i", false);	
		}
	}

}
