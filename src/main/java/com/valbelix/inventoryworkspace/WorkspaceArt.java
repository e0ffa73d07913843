/*
 * Draws named line icons and illustrations on a 24-unit square grid, either as a View or through a
 * Drawable wrapper. The constructor fixes the icon name and colour. onDraw scales the canvas,
 * resets the shared Paint, tries the customer set, and otherwise uses the base switch. Every shape
 * goes through the line, rect and box helpers, which draw with whatever style and colour the
 * single Paint currently holds. iconDrawable lays out a detached instance to the drawable's bounds
 * and draws it in place.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class WorkspaceArt extends View {
  /**
   * One Paint is reused for every shape and is changed by many cases (fill style, colours, stroke
   * width), so onDraw must reset it before each draw. The view is excluded from accessibility, so
   * screen readers skip it.
   */
  private final String kind; private final int color; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); public WorkspaceArt(Context c,String k,int color){super(c);kind=k;this.color=color;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
  // Icons are drawn on a 24x24 grid scaled to fit the view; customer icons take precedence over the base set.
  @Override protected void onDraw(Canvas c){super.onDraw(c);float w=getWidth(),h=getHeight();float s=Math.min(w,h);c.save();c.translate((w-s)/2,(h-s)/2);c.scale(s/24f,s/24f);paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.6f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);if(drawCustomerIcon(c)){c.restore();return;}
    // All coordinates are grid units. For a 48x36 view, s is 36, the canvas shifts 6 px right and
    // scales by 1.5, so the search circle at (10,10) with radius 6 lands at (21,15) with radius 9.
    // "empty" and "welcome" share one case and pass a flag picked by the name. Any unrecognised
    // name falls into default and draws the box.
    switch(kind){case "empty":
    case "welcome":empty(c,"welcome".equals(kind));break;case "search":c.drawCircle(10,10,6,paint);line(c,14.5f,14.5f,21,21);break;case "tag":line(c,3,11,11,3,20,4,21,13,13,21,3,11);c.drawCircle(16,8,1,paint);break;case "cart":line(c,2,4,5,4,8,16,19,16,22,7,6,7);paint.setStyle(Paint.Style.FILL);c.drawCircle(10,20,1.7f,paint);c.drawCircle(18,20,1.7f,paint);break;case "calendar":case "bookings":rect(c,3,5,18,16,2);line(c,7,3,7,8);line(c,17,3,17,8);line(c,3,10,21,10);line(c,7,14,10,14);line(c,14,14,17,14);line(c,7,17,10,17);break;case "user":c.drawCircle(12,8,3,paint);c.drawArc(4,13,20,27,180,180,false,paint);break;case "home":line(c,3,11,12,3,21,11);line(c,5,10,5,21,10,21,10,15,14,15,14,21,19,21,19,10);break;case "inventory":case "box":default:box(c,3,3,18);break;case "store":line(c,3,9,5,3,19,3,21,9);line(c,3,9,21,9);line(c,5,11,5,21,19,21,19,11);line(c,9,21,9,15,14,15,14,21);line(c,3,9,4,12,7,12,8,9,10,12,13,12,14,9,16,12,19,12,21,9);break;case "menu":line(c,4,6,20,6);line(c,4,12,20,12);line(c,4,18,20,18);break;case "back":line(c,15,5,8,12,15,19);break;case "more":paint.setStyle(Paint.Style.FILL);for(int y=5;y<=19;y+=7)c.drawCircle(12,y,1.6f,paint);break;case "plus":line(c,5,12,19,12);line(c,12,5,12,19);break;case "check":line(c,5,12,10,17,19,7);break;case "chevron":line(c,9,6,15,12,9,18);break;case "down":line(c,7,9,12,14,17,9);break;case "image":rect(c,3,3,18,18,2);c.drawCircle(8,8,2,paint);line(c,4,18,10,12,14,16,17,12,21,17);break;case "lock":rect(c,5,10,14,11,2);c.drawArc(8,2,16,15,180,180,false,paint);line(c,8,6,8,10);line(c,16,6,16,10);line(c,12,14,12,17);break;case "wifi":c.drawArc(2,5,22,23,220,100,false,paint);c.drawArc(6,9,18,22,220,100,false,paint);c.drawArc(9,13,15,21,220,100,false,paint);paint.setStyle(Paint.Style.FILL);c.drawCircle(12,19,1,paint);break;case "refresh":c.drawArc(4,4,20,20,35,285,false,paint);line(c,20,5,20,11,14,11);break;case "mail":rect(c,3,5,18,14,2);line(c,4,6,12,12,20,6);break;case "grid":for(int x=4;x<=14;x+=10)for(int y=4;y<=14;y+=10)rect(c,x,y,6,6,1);break;case "clock":c.drawCircle(12,12,9,paint);line(c,12,6,12,12,16,14);break;case "bag":rect(c,4,7,16,14,2);c.drawArc(8,2,16,12,180,180,false,paint);break;case "tool":line(c,6,3,5,7,8,10,11,9,20,18,17,21,8,12,5,11,2,8,3,4);line(c,15,4,19,2,22,5,20,9,16,10,5,21,2,18,13,7,15,4);break;case "sliders":line(c,3,6,21,6);line(c,3,12,21,12);line(c,3,18,21,18);paint.setStyle(Paint.Style.FILL);c.drawCircle(8,6,2.3f,paint);c.drawCircle(16,12,2.3f,paint);c.drawCircle(10,18,2.3f,paint);break;case "bottle":line(c,9,3,15,3,15,7,18,11,18,21,6,21,6,11,9,7,9,3);line(c,7,13,17,13);break;case "camera":rect(c,3,6,18,14,2);line(c,7,6,9,3,15,3,17,6);c.drawCircle(12,13,4,paint);break;case "orders":rect(c,6,3,13,18,2);line(c,14,3,14,8,19,8);line(c,9,11,15,11);line(c,9,14,15,14);line(c,9,17,13,17);break;case "leaf":c.drawOval(5,3,19,19,paint);line(c,4,21,15,8);line(c,8,15,8,9);break;case "users":c.drawCircle(9,7,3,paint);c.drawArc(2,12,16,24,180,180,false,paint);line(c,2,18,16,18);c.drawArc(14,4,21,11,270,180,false,paint);c.drawArc(15,12,23,23,270,90,false,paint);line(c,20,17,20,19);break;case "service":line(c,12,2,22,12,12,22,2,12,12,2);line(c,8,12,11,15,17,8);break;}
    // This restore pairs with the save in onDraw and also runs on the early-return path. Without
    // it, the translate and scale would remain on the caller's canvas.
    c.restore();}
  /**
   * Returns true when it has drawn the name, and then onDraw skips the base switch. It returns
   * false for any other name. "team" and "users" share one drawing. Cases that switch the Paint to
   * FILL can return right away, because the next onDraw resets the style.
   */
  private boolean drawCustomerIcon(Canvas c){switch(kind){case "home":line(c,3,11,12,3,21,11);line(c,5,10,5,20,10,20,10,14,14,14,14,20,19,20,19,10);return true;case "orders":rect(c,5,3,14,18,2);line(c,9,3,9,2,15,2,15,3);line(c,8,9,10,11,13,8);line(c,14,10,17,10);line(c,8,15,10,17,13,14);line(c,14,16,17,16);return true;case "cart":line(c,2,4,5,4,8,16,19,16,22,7,6,7);paint.setStyle(Paint.Style.FILL);c.drawCircle(10,20,1.6f,paint);c.drawCircle(18,20,1.6f,paint);return true;case "profile":rect(c,3,4,18,16,2);c.drawCircle(9,10,2.3f,paint);c.drawArc(5.5f,12,12.5f,19,180,180,false,paint);line(c,14,9,18,9);line(c,14,13,18,13);return true;case "more":paint.setStyle(Paint.Style.FILL);c.drawCircle(5,12,1.8f,paint);c.drawCircle(12,12,1.8f,paint);c.drawCircle(19,12,1.8f,paint);return true;case "back":line(c,15,5,8,12,15,19);return true;case "plus":line(c,5,12,19,12);line(c,12,5,12,19);return true;case "close":line(c,5,5,19,19);line(c,19,5,5,19);return true;case "home_display":rect(c,3,4,18,16,2);line(c,3,9,21,9);line(c,10,9,10,20);line(c,6,12,7,12);line(c,13,12,18,12);line(c,13,16,18,16);return true;case "inventory":box(c,3,3,18);return true;case "store":line(c,3,9,5,4,19,4,21,9);line(c,3,9,4,12,7,12,8,9,10,12,13,12,14,9,16,12,19,12,21,9);line(c,5,12,5,21,19,21,19,12);line(c,9,21,9,15,14,15,14,21);return true;case "team":case "users":c.drawCircle(9,7,3,paint);c.drawArc(2,12,16,24,180,180,false,paint);line(c,2,18,16,18);c.drawArc(14,4,21,11,270,180,false,paint);c.drawArc(15,12,23,23,270,90,false,paint);return true;case "account_connection":c.drawCircle(7,7,2.4f,paint);c.drawArc(2,11,12,21,180,180,false,paint);c.drawArc(10,8,18,16,125,230,false,paint);c.drawArc(14,8,22,16,305,230,false,paint);line(c,12,12,20,12);return true;case "sales_report":line(c,5,3,19,3,19,21,16,19,13,21,10,19,7,21,5,19,5,3);line(c,8,15,10.5f,12,13,14,16,9);line(c,13.5f,9,16,9,16,11.5f);return true;case "share":c.drawCircle(18,5,2,paint);c.drawCircle(6,12,2,paint);c.drawCircle(18,19,2,paint);line(c,8,11,16,6);line(c,8,13,16,18);return true;case "sale_details":rect(c,5,3,14,18,2);c.drawCircle(12,12,4,paint);line(c,12,11,12,14);paint.setStyle(Paint.Style.FILL);c.drawCircle(12,9,0.7f,paint);return true;case "print":rect(c,5,3,14,6,1);rect(c,3,9,18,9,2);line(c,7,15,17,15,17,21,7,21,7,15);line(c,17,12,18,12);return true;case "trash":line(c,4,6,20,6);line(c,9,3,15,3);line(c,6,6,7,21,17,21,18,6);line(c,10,10,10,17);line(c,14,10,14,17);return true;case "custom_fields":rect(c,3,4,18,16,2);line(c,6,8,9,8);line(c,12,8,18,8);line(c,6,12,9,12);line(c,12,12,18,12);line(c,6,16,9,16);line(c,12,16,18,16);return true;case "activity_notes":rect(c,3,4,18,14,2);line(c,7,18,7,21,11,18);line(c,7,8,17,8);line(c,7,12,15,12);return true;case "subscription":rect(c,3,5,18,14,2);line(c,3,9,21,9);line(c,7,14,11,14);line(c,15,13,17,15,20,12);return true;case "activity":c.drawArc(4,4,20,20,230,290,false,paint);line(c,4,5,4,10,9,10);line(c,12,7,12,12,16,14);return true;case "appearance":c.drawCircle(9,11,3.5f,paint);line(c,9,3,9,5);line(c,9,17,9,19);line(c,1,11,3,11);line(c,15,11,17,11);line(c,3.5f,5.5f,5,7);line(c,13,15,14.5f,16.5f);c.drawArc(12,4,22,18,270,195,false,paint);return true;case "archive":rect(c,3,4,18,5,1);line(c,5,9,5,20,19,20,19,9);line(c,9,13,15,13);return true;case "report":rect(c,5,3,14,18,2);line(c,9,8,15,8);line(c,9,12,15,12);line(c,9,16,13,16);return true;case "restore":c.drawArc(4,4,20,20,225,285,false,paint);line(c,4,4,4,10,10,10);line(c,12,8,12,15);line(c,9,12,12,15,15,12);return true;case "categories":line(c,3,11,11,3,19,4,20,12,12,20,3,11);c.drawCircle(15.5f,7.5f,1,paint);line(c,8,21,11,23,21,13,21,8);return true;case "loss_damage":line(c,3,7,12,3,21,7,21,18,12,22,3,18,3,7);line(c,3,7,12,11,21,7);line(c,12,11,12,14,10,16,13,17,12,22);return true;default:return false;}}
  /**
   * Draws with its own fixed colours instead of the constructor colour. It also narrows the stroke
   * to 0.55 and then 0.32 grid units. The welcome variant draws a single box with flaps spread
   * open. The other variant stacks two boxes with a third on top. Each stacked box is preceded by
   * a white filled rectangle that hides the lines behind it. box resets the style to STROKE, so
   * the FILL set just before the top box only affects that white rectangle.
   */
  private void empty(Canvas c,boolean welcome){paint.setStyle(Paint.Style.FILL);paint.setColor(0xFFEDF8F7);c.drawOval(1,9,23,21,paint);c.drawCircle(8,11,5,paint);c.drawCircle(17,12,5,paint);paint.setColor(0xFF62CCC6);paint.setStrokeWidth(.55f);paint.setStyle(Paint.Style.STROKE);line(c,12,1,12,3);line(c,7,3,8,4);line(c,17,3,16,4);paint.setColor(0xFF14244B);paint.setStrokeWidth(.32f);if(welcome){box(c,6.8f,8.6f,10.4f);line(c,6.8f,11.2f,5.1f,9.3f,10,7.8f,12,8.6f);line(c,12,8.6f,15,7.8f,19.4f,9.3f,17.2f,11.2f);line(c,12,8.6f,12,12);}else{paint.setStyle(Paint.Style.FILL);paint.setColor(Color.WHITE);c.drawRect(4,12,20,21,paint);paint.setColor(0xFF14244B);paint.setStyle(Paint.Style.STROKE);box(c,3,12,9);box(c,12,12,9);paint.setStyle(Paint.Style.FILL);paint.setColor(Color.WHITE);c.drawRect(8,7,16,15,paint);paint.setColor(0xFF14244B);box(c,7.5f,6.5f,9);}}
  /**
   * Draws an isometric cube of side s from its top-left corner (x,y): a top diamond, two side
   * walls, and a centre edge. Example with x=3, y=3, s=18: h is 9, the top face spans y 7.5
   * (3+0.25*18) to 12, the side corners drop to 17.4 (3+0.8*18), and the front corner reaches
   * (12,21). It forces STROKE, so callers that want a fill must set it after the call.
   */
  private void box(Canvas c,float x,float y,float s){float h=s/2;paint.setStyle(Paint.Style.STROKE);line(c,x,y+.25f*s,x+h,y,x+s,y+.25f*s,x+h,y+h,x,y+.25f*s);line(c,x,y+.25f*s,x,y+.8f*s,x+h,y+s,x+s,y+.8f*s,x+s,y+.25f*s);line(c,x+h,y+h,x+h,y+s);}
  /**
   * Takes flat x,y pairs and draws one open polyline; closed outlines repeat the first point at
   * the end. It needs at least one pair and an even count of values. An odd count makes p[i+1]
   * throw ArrayIndexOutOfBoundsException. The path uses the Paint's current style, so under FILL
   * it is filled rather than stroked.
   */
  private void line(Canvas c,float...p){Path path=new Path();path.moveTo(p[0],p[1]);for(int i=2;i<p.length;i+=2)path.lineTo(p[i],p[i+1]);c.drawPath(path,paint);}
  /**
   * Takes a width and height, not right and bottom edges. For example, rect(c,3,5,18,16,2) covers
   * x 3–21 and y 5–21 with corner radius 2.
   */
  private void rect(Canvas c,float x,float y,float w,float h,float r){c.drawRoundRect(x,y,x+w,y+h,r,r,paint);}
  /**
   * The wrapped view is never attached to a window. layout gives it the size that onDraw reads,
   * and it runs again only when the bounds change size. The canvas is moved to the bounds'
   * top-left corner because the view draws from its own origin. Empty or negative bounds draw
   * nothing. The colour comes only from the argument, and setAlpha and setColorFilter leave the
   * drawing unchanged. The intrinsic size is 24 dp square, so density 2.0 gives 48 px.
   */
  public static Drawable iconDrawable(Context context,String name,int color){WorkspaceArt art=new WorkspaceArt(context,name,color);return new Drawable(){@Override public void draw(Canvas canvas){Rect bounds=getBounds();int width=bounds.width();int height=bounds.height();if(width<=0||height<=0)return;if(art.getWidth()!=width||art.getHeight()!=height)art.layout(0,0,width,height);canvas.save();canvas.translate(bounds.left,bounds.top);art.draw(canvas);canvas.restore();}@Override public void setAlpha(int alpha){}@Override public void setColorFilter(ColorFilter colorFilter){}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}@Override public int getIntrinsicWidth(){return Math.round(24*context.getResources().getDisplayMetrics().density);}@Override public int getIntrinsicHeight(){return getIntrinsicWidth();}};}}
