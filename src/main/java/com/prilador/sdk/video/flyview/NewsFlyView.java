/*
 * Scrolls a list of TextSprite labels right to left across horizontal rows, each label drawn on a
 * semi-transparent black box. setup stores the sprites and sizes, then starts a RefreshThread.
 * That thread waits until the view has a width, lays out the rows with setRowCount, then calls
 * advanceFrame frames times a second and posts a redraw through a Handler. advanceFrame places at
 * most one waiting sprite per frame into a randomly chosen free row and moves every shown sprite
 * left by its row's speed; onDraw paints whatever the rows hold. Every method that touches the row
 * lists after setup is synchronized on the view.
 */
package com.prilador.sdk.video.flyview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class NewsFlyView extends View {

	private boolean paused = false;
	
	private int[] text_color={Color.WHITE};

	/**
	 * Pixel offsets set by setup: textOffset is the box height above a sprite's y, and textXOffset
	 * is the left indent of the text inside its box.
	 */
	private int textXOffset, textOffset;
	private int rowCount;
	private int frames;
	private ArrayList<TextSprite> texts = new ArrayList<TextSprite>();
	/**
	 * Per-row arrays sized by setRowCount: the baseline y of each row, its scroll speed in pixels
	 * per frame, and whether it can take a new sprite.
	 */
	private int[] row_positions;
	private float[] row_speeds;
	private boolean[] row_free;
	private ArrayList<ArrayList<TextSprite>> rows;

	private int viewWidth;
	private int viewHeight;

	private Paint textPaint;
	private Paint backbroundPaint;
	private boolean running;

	private int frameDelay;
	private int spacing;
	private float maxSpeed;
	private float minSpeed;
	
	private int max_text_size;
	private int min_text_size;

	/**
	 * A Handler created without a Looper binds to the thread that constructs the view, so
	 * invalidate runs there instead of on RefreshThread.
	 */
	private Handler invalidateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		};
	};

	public NewsFlyView(Context context) {
		super(context);
	}

	public NewsFlyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NewsFlyView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Each call starts another RefreshThread.
	 */
	public void setup(Context context, ArrayList<TextSprite> sprites, int frames, int rowCount) {
		setBackgroundColor(0x00000000);
		texts = sprites;
		this.frames = frames;
		setFrames(frames);
		this.rowCount = rowCount;
		minSpeed = 1.3f;
		maxSpeed = 2.5f;
		// Both size bounds are 18dp, so every sprite gets the same size until setMax_text_size or
		// setMin_text_size changes them.
		max_text_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources()
				.getDisplayMetrics());
		min_text_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources()
				.getDisplayMetrics());
		textOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources()
				.getDisplayMetrics());
		textXOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources()
				.getDisplayMetrics());
		// rows starts empty; setRowCount fills it once RefreshThread knows the view size.
		rows = new ArrayList<ArrayList<TextSprite>>();


		textPaint = new Paint();
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setAntiAlias(true);
		
		// spacing is added to each sprite's measured text width; with the 50dp textXOffset this
		// leaves 50dp of box on each side of the text.
		spacing=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources()
				.getDisplayMetrics());
		
		backbroundPaint= new Paint();
		backbroundPaint.setColor(0x80000000);
		backbroundPaint.setAntiAlias(true);
		
		running = true;
		new RefreshThread().start();
	}

	private void clearRows(){
		if(rows!=null){
			while(rows.size()>0){
				rows.remove(0);
			}
		}
	}
	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public int[] getText_color() {
		return text_color;
	}

	public void setText_color(int[] text_color) {
		this.text_color = text_color;
	}

	public float getMax_text_size() {
		return max_text_size;
	}

	public void setMax_text_size(int max_text_size) {
		this.max_text_size = max_text_size;
	}

	public float getMin_text_size() {
		return min_text_size;
	}

	public void setMin_text_size(int min_text_size) {
		this.min_text_size = min_text_size;
	}

	public float getMax_speed() {
		return maxSpeed;
	}

	public void setMax_speed(float max_speed) {
		this.maxSpeed = max_speed;
		// A new speed bound re-randomises every row's speed through setRowCount, which also
		// empties all rows and needs the rows list created by setup.
		setRowCount(rowCount);
	}

	public float getMin_speed() {
		return minSpeed;
	}

	public void setMin_speed(float min_speed) {
		this.minSpeed = min_speed;
		setRowCount(rowCount);
	}

	public int getFrames() {
		return frames;
	}

	public void setFrames(int frames) {
		this.frames = frames;
		// Integer division: 30 frames gives a 33 ms delay, and 0 frames throws
		// ArithmeticException.
		frameDelay = 1000 / frames;
	}

	public int getRowCount() {
		return rowCount;
	}

	public synchronized void setRowCount(int rowCount) {
		clearRows();
		this.rowCount = rowCount;
		row_positions = new int[rowCount];
		row_speeds = new float[rowCount];
		row_free = new boolean[rowCount];
		rows.clear();
		for (int i = 0; i < rowCount; i++)
			rows.add(new ArrayList<TextSprite>());

		// Example: viewHeight 800 and rowCount 4 give sections of 50 and baselines of 130, 180,
		// 230 and 280.
		int sections=(int) ((float)(viewHeight/4)/rowCount);
		for (int i = 0; i < row_positions.length; i++) {
			row_positions[i] = (int)((i + 2) *sections+ (((sections) * 0.6)));
			// Each row gets its own random speed in [minSpeed, maxSpeed). Sprites in one row share
			// that speed, so they keep their gaps and never catch up with each other.
			row_speeds[i] = (float) (minSpeed + Math.random() * (maxSpeed - minSpeed));
			row_free[i] = true;
		}
	}

	public void stop() {
		running = false;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < rows.size(); i++) {
			ArrayList<TextSprite> row = rows.get(i);
			for (int j = 0; j < row.size(); j++) {
				TextSprite sprite = row.get(j);
				if (sprite != null){
					try {
						  // The box spans from (x, y - textOffset) to (x + width, y); zero corner
						  // radii make it a plain rectangle.
						  canvas.drawRoundRect(new RectF(sprite.getX(),sprite.getY()-textOffset, sprite.getX() + sprite.getWidth(),
								  sprite.getY()), 0f,0f, backbroundPaint);

	                      textPaint.setTextSize(sprite.getTextSize());
	                      textPaint.setColor(sprite.getColor());
	                      // The text baseline sits a quarter of textOffset above the box bottom;
	                      // with textOffset 60px that is 15px.
	                      canvas.drawText(sprite.getText(),sprite.getX()+textXOffset,sprite.getY()-textOffset/4,textPaint);
					} catch (NullPointerException e) {
					}				    
				}
			}
		}
		canvas.save();
		canvas.restore();
	}

	/**
	 * Draws the drawable at its intrinsic size into a new bitmap, using ARGB_8888 for non-opaque
	 * drawables to keep alpha and RGB_565 for opaque ones. A null drawable gives null, and a
	 * drawable with no intrinsic size reports -1, which makes createBitmap throw.
	 */
	private Bitmap toBitmap(Drawable drawable){
		if (drawable == null) {
			return null;
		}
        // 取 drawable 的长宽
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        // 取 drawable 的颜色格式
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE
                                 ? Bitmap.Config.ARGB_8888
                                 : Bitmap.Config.RGB_565;
        // 建立对应 bitmap
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        // 建立对应 bitmap 的画布
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        // 把 drawable 内容画到画布中
        drawable.draw(canvas);
        return bitmap;

    }

	
	/**
	 * Returns true if any sprite is not showing; an empty list gives false, so no placement is
	 * tried.
	 */
	private boolean hasPendingSprites() {
		for (int i = 0; i < texts.size(); i++){
			if (texts.get(i).isShowing() == false)
				return true;
		}
		return false;
	}

	private int nextIndex=0;
	private synchronized void advanceFrame() {
		if (hasPendingSprites()) {
			if (texts.size() > 0) {	
				// The scan starts at a random row and walks forward with wraparound, visiting each
				// row at most once. If no row is free, randRow ends back at the start and the
				// check below fails. Random.nextInt(0) throws, so at least one row is required.
				int randRow = new Random().nextInt(row_free.length);
				int i = 0;
				for (; i < row_free.length; i++) {
					if (row_free[randRow] == true) {
						break;
					}
					if (randRow + 1 == row_free.length) {
						randRow = 0;
					} else {
						randRow++;
					}
				}
				if (row_free[randRow] == true) {
					// nextIndex cycles through texts in order and advances even when the chosen
					// sprite is already showing; in that case nothing is placed this frame.
					if (nextIndex >= texts.size()) {
						nextIndex = 0;
					}
					TextSprite sprite = texts.get(nextIndex);
					nextIndex++;
					if (sprite != null){
						if(sprite.isShowing() == false){
							try {
								// A new sprite starts just past the right edge and takes its row's
								// baseline and speed.
								sprite.setX(viewWidth);	
								sprite.setY(row_positions[randRow]);
								sprite.setSpeed(row_speeds[randRow]);
									
								 int text_size = (int) (min_text_size
											+ Math.random() * (max_text_size - min_text_size));

								try {
									sprite.setTextSize(text_size);
									// Math.random() is below 1, so the index stays below the array
									// length; text_color must not be empty.
									int color_index =(int)(Math.random()*text_color.length);
									if(color_index==text_color.length)
										color_index--;
									int text_color0= text_color[color_index];

									Paint drawPaint = new Paint();
									drawPaint.setTextSize(text_size);
									// Example: text measuring 200px plus 200px of spacing gives a
									// sprite box 400px wide.
									int width=(int)drawPaint.measureText(sprite.getText())+
											spacing;
									
									if(width!=0){
										sprite.setWidth(width);	
										sprite.setRow(randRow);
										ArrayList<TextSprite> row = rows.get(randRow);
										sprite.setShowing( true);
										row.add(sprite);
										// The row stays closed to new sprites until this sprite's
										// right edge enters the view.
										row_free[randRow] = false;
									}
								} catch (NullPointerException e) {
								}
								
								
							} catch (NullPointerException e) {
							}
						}
					}
				}
			}
		}

		for (int i = 0; i < rows.size(); i++) {
			ArrayList<TextSprite> row = rows.get(i);
			// An empty row is marked free.
			if (row.size() == 0){
				row_free[i] = true;
			}
			for (int j = 0; j < row.size(); j++){
				TextSprite sprite = row.get(j);
				if (sprite == null) {
					row.remove(j);
					j--;
				} else {
					try {
						// Only a row's first sprite is checked for removal: it entered first and
						// moves at the same speed as the rest, so it leaves first. Once its right
						// edge reaches 0 it is marked not showing, so it can be picked again.
						if (j == 0 && sprite.getX()
								+ sprite.getWidth()<= 0 ) {
							sprite.setShowing(false);;
							row.remove(j);
							j--;
						} else {
							// The last sprite frees its row on the one frame its right edge
							// crosses viewWidth. Example: viewWidth 1080, width 400, speed 2.
							// Starting from x 1080, after 200 steps x is 680 and the edge is 1080;
							// since 1080 >= 1080 and 1078 < 1080, the row frees and the next
							// sprite can start right behind.
							if (j == row.size() - 1
									&&  sprite.getX() + sprite.getWidth()>= viewWidth
									&&  sprite.getX() + sprite.getWidth() 
									- sprite.getSpeed()< viewWidth)
								row_free[i] = true;
							sprite.setX(sprite.getX() - sprite.getSpeed());
						}
					} catch (NullPointerException e) {
					}
				}
			}

		}
	}

	class RefreshThread extends Thread {
		@Override
		public void run() {
			// getWidth stays 0 until the view has been laid out, so this polls every 200 ms. The
			// sizes captured here are used for the rest of the thread's life.
			while (viewWidth == 0) {
				viewWidth = getWidth();
				viewHeight = getHeight();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			setRowCount(rowCount);
			try {
				Thread.sleep(600);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			while (running) {
				// While paused, frames are neither advanced nor redrawn, but the loop keeps
				// sleeping, so it picks up again on the next tick after unpausing.
				if (!paused) {
					advanceFrame();
					invalidateHandler.sendEmptyMessage(0);
				}
				try {
					Thread.sleep(frameDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setPause(boolean pause) {
  	  this.paused = pause;
    }
	
	/**
	 * Example: with 5 sprites and nextIndex 2 the new sprite goes to index 3; with nextIndex 5 it
	 * is appended.
	 */
	public synchronized void addSprite(TextSprite sprite){
		// insert after the next sprite to show, or at the end if that is past the list
		texts.add(Math.min(nextIndex+1, texts.size()), sprite);
	}
}
