/*
 * Draws map icons for rest areas and road signs. A base drawable, chosen from the item's state, is
 * centred on a larger transparent bitmap, over a "match stick" line with a round tip that points
 * along the item's angle. Sizes are given in density-independent units and scaled by the display's
 * scaledDensity, which also follows the user's font size setting.
 */
package crc.carsapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import crc.carsapp.R;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.modules.signs.models.RoadSign;

import org.jetbrains.annotations.NotNull;

class IconFactory
{
	static Bitmap makeRestAreaIconWithMatchStick( @NotNull Context p_context, @NotNull RestArea p_restArea )
	{
		String iconName = p_restArea.getIconName( p_restArea.getStatus() );
		// The drawable is looked up by name at runtime; a name with no matching drawable gives id
		// 0.
		int id = p_context.getResources().getIdentifier(iconName, "drawable", p_context.getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource( p_context.getResources(), id );

		int color = Color.parseColor("#999999");

		return addMatchStickToIcon( p_context, bitmap, 60, 60, 3, 3.5, p_restArea.getPerpendicularRadians(), color );
	}

	static Bitmap makeRoadSignIconWithMatchStick( @NotNull Context p_context, @NotNull RoadSign p_sign )
	{
		int id;
		if( p_sign.isActive() )
		{
			id = p_sign.isTravelTimeImageSign() ? R.drawable.sign_active_travel_time : R.drawable.sign_active;
		}
		else
		{
			id = R.drawable.sign_blank;
		}

		Bitmap bitmap = BitmapFactory.decodeResource( p_context.getResources(), id );

		int color = 0xFF000000;

		return addMatchStickToIcon( p_context, bitmap, 50, 50, 2, 3, p_sign.getPerpendicularRadiansOffset(), color );
	}

	/**
	 * The stick runs from the centre to the canvas edge at x = cx - cx·cos, y = cy + cy·sin, so
	 * angle 0 points left and π/2 points down, because screen y grows downward. For example, 50
	 * DIP at scale 2 gives a 100 px canvas with centre (50,50), and angle 0 ends at (0,50). The
	 * tip's centre is pulled in by its radius so the circle stays inside the canvas: 3 DIP becomes
	 * 6 px, with the centre at (6,50). The icon is drawn last, so it covers the stick's inner end.
	 */
	private static Bitmap addMatchStickToIcon( Context p_context, Bitmap p_bitmap, double p_imageSizeDIPWidth, double p_imageSizeDIPHeight, double p_matchStickLineWidthDIP, double p_matchStickTipRadiusDIP, double p_perpendicularOffsetRadians, int p_matchStickColor )
	{
		float scaleFactor = p_context.getResources().getDisplayMetrics().scaledDensity;

		int actualWidthPixels = (int)(p_imageSizeDIPWidth * scaleFactor);
		int actualHeightPixels = (int)(p_imageSizeDIPHeight * scaleFactor);

		float cx = actualWidthPixels / 2.0f;
		float cy = actualHeightPixels / 2.0f;

		double matchStickPerpendicularOffsetRadians = p_perpendicularOffsetRadians;

		double cos = Math.cos( matchStickPerpendicularOffsetRadians );
		double sin = Math.sin( matchStickPerpendicularOffsetRadians );

		Bitmap bitmapRoadSign = Bitmap.createBitmap( actualWidthPixels, actualHeightPixels, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmapRoadSign );

		Paint paint = new Paint();
		paint.setColor( p_matchStickColor );
		paint.setStrokeWidth( (float)p_matchStickLineWidthDIP * scaleFactor );
		paint.setAntiAlias( true );
		paint.setStyle( Paint.Style.FILL );

		float rayCX = (float)(cx + (-cx * cos));
		float rayCY = (float)(cy + (cy * sin));
		canvas.drawLine( cx, cy, rayCX, rayCY, paint );

		double tipRadiusPixels = (p_matchStickTipRadiusDIP * scaleFactor);
		canvas.drawCircle( (float)(cx + (-(cx - tipRadiusPixels) * cos)), (float)(cy + ((cy - tipRadiusPixels) * sin)), (float)tipRadiusPixels, paint );

		canvas.drawBitmap( p_bitmap, (canvas.getWidth() - p_bitmap.getWidth()) / 2.0f, (canvas.getHeight() - p_bitmap.getHeight()) / 2.0f, null );

		return bitmapRoadSign;
	}
}
