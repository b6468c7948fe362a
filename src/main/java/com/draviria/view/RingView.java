/*
 * Draws a round or rectangular badge, with an optional border and an optional bitmap, using
 * attribute values read once at construction and setters that change fields later. The
 * constructors build the Paint and then read the CircleSetting attributes. onMeasure stores the
 * centre point, and onDraw uses it on every draw. For circular views, the bitmap is cropped or
 * scaled to the radius and the result is stored back in the bitmap field. Later draws therefore
 * start from the already processed image.
 */
package com.draviria.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import cn.teltelix.calendar.R;

import com.draviria.utils.ViewUtils;

public class RingView extends View
{
	/**
	 * Ring thickness in pixels, added outside radius for circles and used as the bitmap offset for
	 * rectangles.
	 */
	private float border = 0;
	private String text = "";
	private Bitmap bitmap = null;
	private boolean need_scale_bitmap = false;
	private Paint paint;
	private Style style = Style.FILL;
	private final int STYLE_FILL = 1;
	private final int STYLE_STROKE = 2;
	private int state_style = STYLE_FILL;
	private final int CIRCLE_SHAPE = 3;
	private final int RECT_SHAPE = 4;
	/**
	 * view_shape starts at RECT_SHAPE (4), which does not equal RECT_VIEW (5), so onDraw takes the
	 * circle branch unless the attribute or setViewShape supplies 5.
	 */
	private int image_shape = RECT_SHAPE;
	private int view_shape = RECT_SHAPE;
	
	private final int RECT_VIEW = 5;
	private final int CIRCLE_VIEW = 6;
	
	private int color;
	private int center_x;
	private int center_y;
	private float radius;
	private Context context;
	/**
	 * Resource id of the current image, or -1 when the image came from a Bitmap instead.
	 */
	private int mId = -1;
	private int left;
	private int top;
	
	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
		init(context, attrs);
		
	}
	public RingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initPaint();
		init(context, attrs);
	}
	public RingView(Context context) {
		this(context, null);
		init(context, null);
	}
	public void initPaint()
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(style);
	}
	/**
	 * Each field is overwritten only when its attribute is present, so absent attributes keep the
	 * field initialisers; the TypedArray must be recycled once reading is done.
	 */
	public void init(Context context, AttributeSet attrs)
	{
		TypedArray typedArray = 
	            context.obtainStyledAttributes(attrs, R.styleable.CircleSetting);
		if(typedArray.hasValue(R.styleable.CircleSetting_style))
		{
			state_style = typedArray.getInteger(R.styleable.CircleSetting_style, STYLE_FILL);
			// The style attribute is read as an integer, 1 for fill and 2 for stroke; any other
			// value leaves style unchanged.
			if(state_style==STYLE_FILL)
				style = Style.FILL;
			else if(state_style==STYLE_STROKE)
				style = Style.STROKE;
		}
		if(typedArray.hasValue(R.styleable.CircleSetting_border_width))
		{
			border = typedArray.getDimension(R.styleable.CircleSetting_border_width, 0);
		}
		if(typedArray.hasValue(R.styleable.CircleSetting_radius))
		{
			radius = typedArray.getDimension(R.styleable.CircleSetting_radius, 13);
		}
		if(typedArray.hasValue(R.styleable.CircleSetting_image))
		{
			Drawable drawable = typedArray.getDrawable(R.styleable.CircleSetting_image);
			bitmap = ViewUtils.drawableToBitmap(drawable);
		}
		if(typedArray.hasValue(R.styleable.CircleSetting_color))
		{
			color = typedArray.getColor(R.styleable.CircleSetting_color, R.color.white);
		}
		if(typedArray.hasValue(R.styleable.CircleSetting_image_shape))
		{
			image_shape = typedArray.getInteger(R.styleable.CircleSetting_image_shape, RECT_SHAPE);
		}
		if(typedArray.hasValue(R.styleable.CircleSetting_view_shape))
		{
			view_shape = typedArray.getInteger(R.styleable.CircleSetting_view_shape, RECT_VIEW);
		}
		typedArray.recycle();
		
		
	}
	public void setColor(int color)
	{
		this.color = color;
		invalidate();
	}
	public int getColor()
	{
		return color;
	}
	public void setStyle(Style style)
	{
		this.style = style;
		invalidate();
	}
	/**
	 * Clearing mId keeps getImageId from reporting a resource that no longer matches the bitmap.
	 */
	public void setImage(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		this.mId = -1;
		invalidate();
	}
	public Bitmap getImage()
	{
		return bitmap;
	}
	public int getImageId()
	{
		return mId;
	}
	/**
	 * The resource must decode to a BitmapDrawable, otherwise the cast throws; no redraw is
	 * requested, so the new image appears on the next draw.
	 */
	public void setImageByRes(int id)
	{
		mId = id;
		Drawable drawable = context.getResources().getDrawable(id);
		BitmapDrawable bd = (BitmapDrawable)drawable;
		bitmap = bd.getBitmap();
		
	}
	public Bitmap getImageByRes(int id)
	{
		Drawable drawable = context.getResources().getDrawable(id);
		BitmapDrawable bd = (BitmapDrawable)drawable;
		return bd.getBitmap();
	}
	/**
	 * The shape setters, setBorder, setRadius and needScaleBitmap do not invalidate, so they take
	 * effect on the next draw.
	 */
	public void setImageShape(int shape)
	{
		image_shape = shape;
	}
	public void setViewShape(int shape)
	{
		view_shape = shape;
	}
	public void setBorder(int width)
	{
		border = width;
	}
	public void setRadius(int radius)
	{
		this.radius = radius;
	}
	public void needScaleBitmap(boolean scale)
	{
		this.need_scale_bitmap = scale;
	}
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Paint state is reset at the start of each draw because the border steps change stroke
		// width and style.
		paint.setStyle(style);
		paint.setColor(color);
		paint.setStrokeWidth(1);
		if(view_shape==RECT_VIEW)
		{
			Rect rect = canvas.getClipBounds();
			// Shrinking the clip bounds by one pixel keeps the right and bottom edges of a stroked
			// rectangle inside the drawable area.
			rect.right -= 1;
			rect.bottom -= 1;
			canvas.drawRect(rect, paint);
			if(border > 0)
			{
				paint.setStrokeWidth(border);
				canvas.drawRect(rect,paint);
				paint.setStyle(style);
				paint.setColor(color);
				canvas.drawRect(rect,paint);
			}
			if(bitmap!=null)
			{
				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				
				// The bitmap is drawn unscaled, offset by the border width on both axes.
				canvas.drawBitmap(bitmap, border, border, null);
			}
			
		}else
		{
			// Stroke width only affects the outline when the style is STROKE; with FILL each
			// drawCircle paints a full disc.
			canvas.drawCircle(center_x, center_y, radius+border, paint);
			if(border>0)
			{
				paint.setColor(color);
				paint.setStrokeWidth(border);
				// A stroke is centred on its path, so with radius 20 and border 4 the path at 22
				// covers 20 to 24.
				canvas.drawCircle(center_x, center_y, radius+border/2, paint);				
				paint.setColor(color);
				paint.setStrokeWidth(1);	
				canvas.drawCircle(center_x, center_y, radius, paint);
			}
			paint.setStyle(style);
			paint.setColor(color);
			paint.setStrokeWidth(1);
			if(bitmap!=null)
			{
				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				double bitmap_r = Math.sqrt(bw*bw+bh*bh)/2;
				if(image_shape==RECT_SHAPE)
				{
					
					// A rectangular image is fitted by its half-diagonal. For example, a 60x80
					// bitmap has a half-diagonal of 50; with radius 25 the ratio is 0.5, so the
					// top-left 30x40 region is kept. The bitmap is cropped, not scaled.
					if(bitmap_r>radius)
					{
						double ration = radius/bitmap_r;
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) Math.floor(bw*ration), (int) Math.floor(bh*ration));
					}
					
				}else if(image_shape==CIRCLE_SHAPE)
				{
					
					if(need_scale_bitmap==true)
					{
						// scale to cover the circle, then crop the centre square
						bitmap = big(bitmap, (int) Math.floor(radius*2), (int) Math.floor(radius*2));
						// This offset centres the crop. A 200x100 source with radius 25 is scaled
						// by big to 100x50, giving c_x 25 and c_y 0 for a 50x50 square.
						int c_x = (int) (bitmap.getWidth()-(int)Math.floor(radius)*2)/2;
						int c_y = (int) (bitmap.getHeight()-(int) Math.floor(radius)*2)/2;
						bitmap = Bitmap.createBitmap(bitmap, c_x, c_y, (int)Math.floor(radius)*2, (int) Math.floor(radius)*2);
					}
					
					
					bitmap = ViewUtils.getCircleBitmap(bitmap, radius);
				}
				bw = bitmap.getWidth();
				bh = bitmap.getHeight();
				left = center_x - bw/2;
				top = center_y - bh/2;
				// When the bitmap is taller than the view, its top is pinned to the border width
				// instead of a negative offset.
				if(top<0)
				{
					canvas.drawBitmap(bitmap, left, border, paint);
				}else
				{
					canvas.drawBitmap(bitmap, left, top, paint);
				}
				
				
				
			}
		}
		
		
		super.onDraw(canvas);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The centre comes from the MeasureSpec sizes, not from the measured dimensions that
		// super.onMeasure may have chosen.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int x = width/2;
		int y = height/2;
		center_x = x;
		center_y = y;
	}
	
	/**
	 * Scales uniformly by the ratio of the smaller side, so with x equal to y both sides end at
	 * least the target size and the caller can crop the centre. For example, 200x100 to 50 uses
	 * 50/100 and gives 100x50.
	 */
	public Bitmap big(Bitmap src , float x , float y){
		int w = src.getWidth();
		int h = src.getHeight();
		float sx = (float) (x/w);
		float sy = (float) (y/h);
		if(w<x&&h>=y)
		{
			sx = (float) (x/w);
			sy = sx;
		}else if(w<x&&h<y)
		{
			if(w>=h)
			{
				sy = (float) (y/h);
				sx = sy;
			}else
			{
				sx = (float) (x/w);
				sy = sx;
			}
		}else if(w>=x&&h<y)
		{
			sy = (float) (y/h);
			sx = sy;
		}else if(w>=x&&h>=y)
		{
			if(w>=h)
			{
				sy = (float) (y/h);
				sx = sy;
			}else
			{
				sx = (float) (x/w);
				sy = sx;
			}
		}
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		Bitmap resizeBmp = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
		return resizeBmp;
	}

}
