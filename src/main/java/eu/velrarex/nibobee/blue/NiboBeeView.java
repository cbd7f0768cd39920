/*
 * Draws a robot's live state as a custom view: a background shape with seven LED circles, feeler
 * arrows, and, while connected, voltage, odometer, speed and line readings plus a start/stop or
 * signal-light panel with a timer. Callers write the public state fields and format strings
 * directly, and the next onDraw renders them; nothing in this class calls invalidate.
 * onSizeChanged sets the center and scale that both onDraw and onTouchEvent rely on, so all
 * drawing happens in a 220-unit-wide space centered on the view. A finger lifted near the center
 * becomes a click.
 */
package eu.velrarex.nibobee.blue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class NiboBeeView extends View {
	public String TAG = "NiboBeeView";
	
	//state
	public boolean connected;
	public int signalLights;
	public String timerText;
	/**
	 * Line sensor readings; each one tints one of LEDs 4 to 6 through setGrey and is printed as an
	 * int while connected.
	 */
	public float lineL, lineC, lineR;
	public boolean led0, led1, led2, led3;
	/**
	 * Only the sign matters: negative and positive each draw an arrow in a different direction,
	 * and zero draws none.
	 */
	public int feelerL, feelerR;
	public int speedL, speedR;
	public int odoL, odoR;
	public float voltage;
	//paints
	private Paint greenPaint;
	private Paint redPaint;
	private Paint blackPaint;
	private Paint ledPaint;
	private Paint arrowPaint;
	private Paint greyPaint;
	private Paint ledBorderPaint;
	private Drawable bgImage;
	//values
	private float midX, midY;
	private float scale;
	
	/**
	 * Patterns passed to String.format in onDraw; all four, and disconnectedText, must be set
	 * before the view draws in the matching connected state.
	 */
	private String formatOdo;
	private String formatVoltage;
	private String formatLine;
	private String disconnectedText;
	private String formatSpeed;
	
	//life cycle
	public NiboBeeView(Context context) {
		super(context);
		init();
	}
	
	public NiboBeeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public NiboBeeView(Context context, AttributeSet attrs, int defStyle) {
	   super(context, attrs, defStyle);
	   init();
	}
	
	private void init() {
		connected = false;
		signalLights = 0;
		timerText = "00:00.00"; 
		// 512 is the starting line value; through setGrey it gives alpha 127, a mid grey.
		lineL = lineC = lineR = 512.0f;
		led0 = led1 = led2 = led3 = false;
		feelerL = feelerR = 0;
		speedR = speedL = 0;
		odoR = odoL = 0;
		voltage = 0.0f;
		
		ledBorderPaint = new Paint();
		ledBorderPaint.setColor(Color.BLACK);
		ledBorderPaint.setStyle(Style.STROKE);
		ledBorderPaint.setStrokeWidth(2.0f);
		ledBorderPaint.setAntiAlias(true);
		
		ledPaint = new Paint();
		
		arrowPaint = new Paint();
		arrowPaint.setStrokeWidth(1.0f);
		arrowPaint.setStrokeCap(Paint.Cap.ROUND);
		arrowPaint.setColor(0xffaa0000);
		arrowPaint.setAntiAlias(true);
		
		redPaint = new Paint();
		redPaint.setColor(Color.RED);
		
		greenPaint = new Paint();
		greenPaint.setColor(Color.GREEN);
		
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		
		greyPaint = new Paint();
		greyPaint.setColor(Color.DKGRAY);
		
		bgImage = getResources().getDrawable(R.drawable.nibobeeshape);

		Log.i(TAG, "init");		
		Log.i(TAG, bgImage.getBounds().toString());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		midX = w/2;
		midY = h/2;
		// A view 440 px wide gets scale 2, so the 200-unit background spans 400 px with 20 px of
		// margin on each side.
		scale = w / 220.0f;
	}
	
	private void setGrey(float light) {
		// More light gives a more transparent black: 0 gives alpha 255, 512 gives 127, and 1020 or
		// more clamps to 0.
		int c = (int)(255.0 - light/4.0f);
		if (c > 255) c = 255;
		if (c < 0 ) c = 0;
		ledPaint.setColor(Color.BLACK);
		// Alpha must be set after setColor, because setColor replaces the alpha with that of the
		// color.
		ledPaint.setAlpha(c);
	}
	
	private void setRed(boolean on) {
		ledPaint.setColor(on ? 0xffff0000 : 0xffbb7777);
	}

	private void setYellow(boolean on) {
		ledPaint.setColor(on ? 0xffffff00 : 0xffbbbb77);
	}
	
	/**
	 * Light k (1 to 5, left to right) turns red when i exceeds k, so i = 3 lights the two
	 * leftmost, i = 6 lights all five, and i = 1 leaves all grey.
	 */
	private void drawSignalLights(int i, Canvas canvas) {
		canvas.drawRect(-80, 30, 80, -30, blackPaint);
		canvas.drawCircle(-60, 0, 12, i > 1 ? redPaint : greyPaint);
		canvas.drawCircle(-30, 0, 12, i > 2 ? redPaint : greyPaint);
		canvas.drawCircle(0, 0, 12, i > 3 ? redPaint : greyPaint);
		canvas.drawCircle(30, 0, 12, i > 4 ? redPaint : greyPaint);
		canvas.drawCircle(60, 0, 12, i > 5 ? redPaint : greyPaint);
	}
	
	private void drawStartStop(String text, Paint color, Canvas canvas) {
		canvas.drawCircle(0, 0, 30, color);
		canvas.drawText(text, -18, 5, blackPaint);
	}
			
	/**
	 * Indices 0 to 3 place the LEDs for led0 to led3 and 4 to 6 the line-sensor LEDs; any other
	 * index draws at the origin, since x and y stay 0.
	 */
	private void drawLED(int i, Paint p, Canvas canvas) {
		float x = 0.0f, y = 0.0f;
		switch (i) {
		case 0:
			x = -55.0f;
			y =  0.0f;
			break;
		case 1:
			x = -45.0f;
			y =   -30.0f;
			break;
		case 2:
			x =  45.0f;
			y =   -30.0f;
			break;
		case 3:
			x =  55.0f;
			y =    0.0f;
			break;
		case 4:
			x = -12.0f;
			y = -50.0f;
			break;
		case 5:
			x =  0.0f;
			y = -50.0f;
			break;
		case 6:
			x =  12.0f;
			y = -50.0f;
			break;
		}
		// Fill first, then the border stroke on top of it.
		canvas.drawCircle(x, y, 5.0f, p);
		canvas.drawCircle(x, y, 5.0f, ledBorderPaint);
	}

	private void drawArrow(Canvas canvas, int x, int y, float angle)
	{
		// Save and restore confine the translate, scale and rotate to this arrow, so onDraw's own
		// transform is intact afterwards.
		canvas.save();
		canvas.translate(x, y);
		canvas.scale(2.0f, 2.0f);
		canvas.rotate(angle);
		// Outline of a 10-unit arrow with its tip at the origin and its tail along positive y,
		// doubled to 20 units by the scale; the rotation turns it to face a feeler.
		canvas.drawLine(0, 0, 3, 4, arrowPaint);
		canvas.drawLine(3, 4, 1, 4, arrowPaint);
		canvas.drawLine(1, 4, 1, 10, arrowPaint);
		canvas.drawLine(1, 10, -1, 10, arrowPaint);
		canvas.drawLine(-1, 10, -1, 4, arrowPaint);
		canvas.drawLine(-1, 4, -3, 4, arrowPaint);
		canvas.drawLine(-3, 4, 0, 0, arrowPaint);
		canvas.restore();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float distX = Math.abs(event.getX() - midX);
		float distY = Math.abs(event.getY() - midY);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Only a lift within midX/2 of the center on both axes counts; with a 400 px width
			// that is a square of 100 px half-side.
			if (Math.max(distX, distY) > midX / 2) {
				return true;
			}
			performClick();
		}
		// Returning true for every action keeps the gesture's later events, including ACTION_UP,
		// coming to this view.
		return true;
	}

	public String getFormatOdo() {
		return formatOdo;
	}

	public void setFormatOdo(String formatOdo) {
		this.formatOdo = formatOdo;
	}

	public String getFormatVoltage() {
		return formatVoltage;
	}

	public void setFormatVoltage(String formatVoltage) {
		this.formatVoltage = formatVoltage;
	}

	public String getFormatLine() {
		return formatLine;
	}

	public void setFormatLine(String formatLine) {
		this.formatLine = formatLine;
	}

	public String getDisconnectedText() {
		return disconnectedText;
	}

	public void setDisconnectedText(String disconnectedText) {
		this.disconnectedText = disconnectedText;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		// Center first, then scale, so every following coordinate is in the 220-unit space until
		// the restore at the end.
		canvas.translate(midX, midY);
		canvas.scale(scale, scale);
		// Bounds are set on every draw in the scaled space, giving a 200 by 242 unit shape
		// centered on the origin.
		bgImage.setBounds(-100, -121, 100, 121);
		bgImage.draw(canvas);
		//draw LEDs
		setGrey(lineL);
		drawLED(4, ledPaint, canvas);
		setGrey(lineC);
		drawLED(5, ledPaint, canvas);
		setGrey(lineR);
		drawLED(6, ledPaint, canvas);
		setYellow(led0);
		drawLED(0, ledPaint, canvas);
		setRed(led1);
		drawLED(1, ledPaint, canvas);
		setRed(led2);
		drawLED(2, ledPaint, canvas);
		setYellow(led3);
		drawLED(3, ledPaint, canvas);
		//draw feelers
		if (feelerR < 0) {
			drawArrow(canvas, 80, -100, 320.0f);
		} else if (feelerR > 0) {
			drawArrow(canvas, 70, -110, 140.0f);
		}
		if (feelerL < 0) {
			drawArrow(canvas, -80, -100, 50f);
		} else if (feelerL > 0) {
			drawArrow(canvas, -70, -110, 230f);
		}
		if (connected) {
			canvas.drawText(String.format(formatVoltage, voltage), -50, -140, arrowPaint);
			canvas.drawText(String.format(formatOdo, odoL), -80, 118, arrowPaint);
			canvas.drawText(String.format(formatOdo, odoR), 50, 118, arrowPaint);
			canvas.drawText(String.format(formatSpeed, speedL), -80, 104, arrowPaint);
			canvas.drawText(String.format(formatSpeed, speedR), 50, 104, arrowPaint);
			canvas.drawText(String.format(formatLine, (int)lineL), -40, -80, arrowPaint);
			canvas.drawText(String.format(formatLine, (int)lineC), -10, -80, arrowPaint);
			canvas.drawText(String.format(formatLine, (int)lineR), 20, -80, arrowPaint);
			// Above 6 shows STOP, 1 to 6 shows the lights panel, and 0 or less shows START.
			if (signalLights > 6) {
				drawStartStop("STOP", redPaint, canvas);
			} else if (signalLights > 0) {
				drawSignalLights(signalLights, canvas);
			} else {
				drawStartStop("START", greenPaint, canvas);
			}
			// Drawn after the panel so the timer sits on top of it.
			canvas.drawText(timerText, -23, 45, blackPaint);
		} else {
			canvas.drawText(disconnectedText, -50, -140, arrowPaint);
		}
		canvas.restore();
	}

	public String getFormatSpeed() {
		return formatSpeed;
	}

	public void setFormatSpeed(String formatSpeed) {
		this.formatSpeed = formatSpeed;
	}
}
