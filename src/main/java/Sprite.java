/*
 * Holds one moving object and the static helpers that steer it, change its speed and draw it.
 * Position is kept as whole pixels and as 13-bit fixed-point copies. Headings are degrees that
 * toDirection folds into one of 24 angle steps. Frame geometry comes from the shared frameTable
 * through getFrameValue, which touches uses for a hit box and draw uses to pick, place and rotate
 * a frame from one image sheet.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Sprite {

    public byte kind;
    public byte angle;
    public byte imageIndex;
    public byte visible;
    public short posX;
    public short posY;
    public byte variant = -1;

    public byte state;
    public short startX;
    public short startY;
    public short direction;
    public byte rate;
    public short heading;
    public int fixedX; // x << 13
    public int fixedY; // y << 13
    public short effectFrame;
    /**
     * Row 0 holds 14 values per frame for kinds below 7; kinds 7 and up read row kind minus 6,
     * which holds 4 values.
     */
    public static short[][] frameTable;
    public short speed;
    public short targetSpeed;
    public short cruiseSpeed;
    public byte acceleration;
    public byte braking;
    public Sprite leader;
    public byte strafe;
    public boolean turning;
    public short turnTargetX;
    
    public boolean stunned = false;
    
	short knockSpeed;
    public short[] hitbox;
    boolean blocked = false;
    boolean passed = false;
    boolean hit = false;
    public short[] bodyBox;
    short knockAngle = 0;
    short tilePos = 0;

    /**
     * Kinds 7 and up have only frame 0 with params 0 to 3, and anything else gives 0. For a
     * nonzero lower kind, param 1 is computed instead of read: kinds 1 and 2 give 14, kind 3 gives
     * 28.
     */
    public static short getFrameValue(byte spriteType, byte frameIndex, byte param) {
    	
        if (spriteType >= 7) {
            return (param > 3 || frameIndex > 0) ? 0 : frameTable[spriteType - 6][(frameIndex * 4) + param];
        }
        
        short value = frameTable[0][(frameIndex * 14) + param];
        if (spriteType > 0 && param == 1) {
            value = (short) ((spriteType > 1 ? spriteType - 1 : spriteType) * 14);
        }
        return value;
    }

    public Sprite(byte typeId, byte image, short x, short y) {
        this.imageIndex = image;
        this.kind = (byte) (typeId - 1);
        this.posX = x;
        this.startX = x;
        this.posY = y;
        this.startY = y;
        this.fixedX = x << 13;
        this.fixedY = y << 13;
        this.state = (byte) 4;
        this.effectFrame = (short) -1;
        this.visible = (byte) 1;
    }

    public static byte toDirection(short f) {
        // Adding 7 rounds to the nearest 15-degree step, and the modulo folds 360 back to 0: 22
        // gives 1, 23 gives 2, 360 gives 0.
        return (byte) (((f + 7) / 15) % 24);
    }

    public static short toDegrees(byte d) {
        return (short) (15 * d);
    }

    public static void stepDirection(Sprite sprite) {
        // The plain difference is used, with no wrap at 360, and the step is clamped at heading:
        // direction 30, heading 40, rate 15 ends at 40 with angle 3.
        short diff = (short) (sprite.heading - sprite.direction);
        if (diff > 0) {
            sprite.direction = (short) (sprite.direction + sprite.rate);
            if (sprite.direction > sprite.heading) {
                sprite.direction = sprite.heading;
            }
            sprite.angle = Sprite.toDirection(sprite.direction);
        } else if (diff < 0) {
            sprite.direction = (short) (sprite.direction - sprite.rate);
            if (sprite.direction < sprite.heading) {
                sprite.direction = sprite.heading;
            }
            sprite.angle = Sprite.toDirection(sprite.direction);
        }
    }

    public static void stepSpeed(Sprite sprite) {
        if (sprite.targetSpeed != sprite.speed) {
            short gap = (short) (sprite.targetSpeed - sprite.speed);
            // Large gaps close by accel/8 of the gap per call, e.g. gap 40 with braking 2 moves
            // 10; once the gap is 16 or less it snaps, so a small gap always ends exactly on
            // target.
            if (Math.abs(gap) > 16) {
                // A rising speed scales the gap by braking, and a falling one by acceleration.
                if (gap > 0) {
                    sprite.speed = (short) (sprite.speed + ((Math.abs(gap) * sprite.braking) >> 3));
                } else {
                    sprite.speed = (short) (sprite.speed - ((Math.abs(gap) * sprite.acceleration) >> 3));
                }
            } else {
                sprite.speed = sprite.targetSpeed;
            }
        }
    }
    
    public static boolean touches(Sprite sprite, int px, int py, byte mx, byte my) {
        // The box runs from posX, posY by frame 0's width and height, widened by the margins with
        // inclusive edges: posX 100, width 20, mx 2 accepts x from 98 to 122.
        int left = sprite.posX - mx;
        int top = sprite.posY - my;
        int right = sprite.posX + getFrameValue(sprite.kind, (byte) 0, (byte) 2) + mx;
        int bottom = sprite.posY + getFrameValue(sprite.kind, (byte) 0, (byte) 3) + my;
        return px >= left && px <= right && py <= bottom && py >= top;
    }

    public static void draw(Sprite sprite, Graphics g, DirectGraphics dg)
    {
        // The expression is angle mod 6, so pivots come from frames 6 to 11; angle 14 reads frame
        // 8.
        byte pivotFrame = (byte) (6 + (sprite.angle - (sprite.angle / 6) * 6));
        short pivotX = getFrameValue(sprite.kind, pivotFrame, (byte) 0);
        short pivotY = getFrameValue(sprite.kind, pivotFrame, (byte) 1);
        short frameW = getFrameValue(sprite.kind, sprite.angle, (byte) 2);
        short frameH = getFrameValue(sprite.kind, sprite.angle, (byte) 3);
        int centerX = sprite.posX - GameScreen.cameraX;
        int centerY = sprite.posY - GameScreen.cameraY;
        // The frame is centred on the camera-relative position, then shifted by its params 4 and
        // 5.
        int anchorX = centerX - (frameW >> 1);
        int anchorY = centerY - (frameH >> 1);
        anchorX -= getFrameValue(sprite.kind, sprite.angle, (byte) 4);
        anchorY -= getFrameValue(sprite.kind, sprite.angle, (byte) 5);
        int clipX = anchorX;
        int clipY = anchorY;
        int clipW = frameW;
        int clipH = frameH;
        int drawX, drawY, rotation;

        // each quarter of the 24 directions is drawn from the same strip, rotated
        if (sprite.angle >= 6 && sprite.angle <= 11) {
            drawX = anchorX - pivotX;
            drawY = anchorY - pivotY;
            rotation = 0;
        } else if (sprite.angle >= 0 && sprite.angle <= 5) {
            drawX = anchorX - pivotY;
            drawY = anchorY - (GameScreen.carSheetWidth - (frameH + pivotX));
            rotation = 90;
        } else if (sprite.angle >= 12 && sprite.angle <= 17) {
            drawX = anchorX - (GameScreen.carSheetHeight - (frameW + pivotY));
            drawY = anchorY - pivotX;
            rotation = 270;
        } else {
            drawX = anchorX - (GameScreen.carSheetWidth - (frameW + pivotX));
            drawY = anchorY - (GameScreen.carSheetHeight - (frameH + pivotY));
            rotation = 180;
        }

        // Only overhang past the left and top is trimmed: clipX -5 with width 30 becomes x 0,
        // width 25.
        if (clipX < 0) { clipW += clipX; clipX = 0; }
        if (clipY < 0) { clipH += clipY; clipY = 0; }

        g.setClip(clipX, clipY, clipW, clipH);
        // Anchor 20 is TOP|LEFT, and the clip limits painting to this one frame of the sheet.
        dg.drawImage(GameScreen.images[0], drawX, drawY, 20, rotation);
    }
}
