/*
 * Builds one on-screen character from a fixed-size record in the shared GameCanvas character
 * table, then animates, draws, moves and hit-tests it. The constructor reads fifteen 16-bit values
 * through readShort from a per-character offset and keeps fourteen of them as stats. A switch on
 * the kind then picks assets: kinds 0 and 1 load an Animation and a sheet chosen by
 * GameCanvas.isMan, kinds 2 to 11 load one still image, and kinds 12 to 20 load an enemy Animation
 * plus a sheet cached in GameCanvas static fields, with stats raised by the level of
 * characters[2]. updateAnimation advances frame timing that draw then reads, and moveWithinBounds
 * changes dragX/dragY and, through nudge, offsetX/offsetY, which draw, isInHitbox and isInRangeX
 * all add to their coordinates.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterSprite {

    /**
     * Both flags suppress draw, but only visible also stops updateAnimation, so a hidden sprite
     * keeps animating off screen.
     */
    public boolean hidden = false;
    public boolean visible = true;
    /**
     * frameIndex selects a (frame id, duration) pair in animation.partData[animId]; frameTick
     * counts the ticks already spent on that pair.
     */
    public int frameIndex;
    public int frameTick;
    public int animId;
    public int prevAnimId;
    /**
     * Set by updateAnimation when the sequence wraps to frame 0, and cleared only by setAnimation.
     */
    public boolean animDone;
    public int drawX;
    public byte mode;
    /**
     * The constructor rewrites kind 1 to 0, so every later kind test treats both player kinds as
     * 0.
     */
    public int kind;
    public int slot;
    public String name;
    public int width;
    public int height;
    public int health;
    public int maxHealth;
    public int hitboxX;
    public int hitboxY;
    public int hitboxW;
    public int hitboxH;
    public int attack;
    public int armor;
    public boolean stopped;
    public boolean active;
    public boolean locked;
    public int ticks = 0;
    public int speed;
    public int baseSpeed;
    public int hitX;
    public int hitY;
    public Image image;
    public Animation animation;
    public int reach;
    public int pivotX;
    public int pivotY;
    public int startX;
    public int spawnX;
    public int spawnY;
    public int readPos;
    public int layer;
    public int effectFrame;
    public int timer;
    public int sightRange;
    public int lastTarget = -1;
    public int cooldownLeft;
    public int jumpOffsetY;
    public int stepOffset;
    public int offsetBaseX;
    public int offsetBaseY;
    public int jumpHeight;
    public int pendingIndex;
    public int pauseTicks;
    /**
     * The number drawn above the sprite while damageTimer is above zero.
     */
    public int hitNumber;
    public int labelX;
    /**
     * Must stay between 2 and 21 while positive, because draw indexes textOffsets with damageTimer
     * / 2 - 1 and that array has ten entries.
     */
    public int damageTimer;
    /**
     * Only the sign matters: draw treats any negative value as facing left and zero or positive as
     * facing right, and flip leaves a value of 0 unchanged.
     */
    public int facing;
    /**
     * Logical position kept inside a rectangle by moveWithinBounds; it is tracked apart from the
     * pixel shift in offsetX/offsetY.
     */
    public int dragX;
    public int dragY;
    /**
     * Pixel shift added to the draw position and to both hit tests; only nudge changes it and
     * resetState sets it back to 0.
     */
    public int offsetX;
    public int offsetY;
    public byte actState;

    /**
     * Vertical offsets for the damage number. Starting at damageTimer 20, draw reads index 9 (-1),
     * then index 8 (-2) at 18, down to index 0 (-17) at 2, so the digits move upward as the timer
     * falls.
     */
    public int textOffsets[] = {
        -17, -9, 6, 6, 4, -4, -4, -3, -2, -1
    };
    // Compared against GuardTable.values; each method does nothing on a mismatch
    public static int guardA = 35046;
    public static int guardB = 63820;
    public static int guardC = 49746;
    public static int guardD = 2732;

    /**
     * Reads this character's record first, because later branches adjust attack and health
     * relative to the table values.
     */
    public CharacterSprite(int charId, int slotIndex) {

        slot = slotIndex;
        kind = charId;
        name = GameCanvas.characterNames[charId];
        // Skips a 2-byte header, then jumps to this character's record; for charId 3 reading
        // starts at byte 2 + 3 * recordSize, and the fifteen reads below consume 30 bytes of it.
        readPos = 2 + charId * GameCanvas.recordSize;
        // The first value is discarded; the call only moves readPos past it.
        readShort();
        startX = readShort();
        // Health starts full, so health equals maxHealth until a branch below changes health.
        health = maxHealth = readShort();
        speed = baseSpeed = readShort();
        spawnX = readShort();
        spawnY = readShort();
        pivotX = readShort();
        pivotY = readShort();
        reach = readShort();
        attack = readShort();
        armor = readShort();
        hitboxX = readShort();
        hitboxY = readShort();
        hitboxW = readShort();
        hitboxH = readShort();
        hidden = false;
        
        switch (kind) {
            case 0: // '\0'
            case 1: // '\001'

                // Kind 1 shares all setup with kind 0 and is then stored as kind 0.
                if (kind == 1) {
                    kind = 0;
                }

                animation = new Animation();
                DataInputStream dataInputStream = new DataInputStream(
                	getClass().getResourceAsStream(new StringBuffer().append("/").append(GameCanvas.isMan ? "m" : "w").append(".dat").toString()));
                animation.load(dataInputStream);

                image = GameCanvas.loadImage(new StringBuffer().append("/").append(GameCanvas.isMan ? "man" : "women").append(".png").toString());

                layer = 1;
                animId = 0;
                frameTick = frameIndex = 0;
                // This height is replaced with 50 after the switch, because resetState runs for
                // kind 0 and height is set afterwards.
                if (GameCanvas.isMan) {
                    width = 16;
                    height = 38;
                } else {
                    width = 20;
                    height = 38;
                }
                effectFrame = 0;

                jumpOffsetY = -30;
                stepOffset = 10;
                jumpHeight = 60;
                pauseTicks = 16;
                offsetBaseX = -13;
                offsetBaseY = 0;
                hitX = 26;
                hitY = 46;

                // Mode 4 makes resetState, called after the switch, set facing to 1.
                mode = 4;
                sightRange = 200;
                break;

            case 2: // '\002'

                image = GameCanvas.loadImage("/yaojishi.png");
                // Still-image kinds take their size from the loaded image, and draw clips to
                // exactly that rectangle.
                width = image.getWidth();
                height = image.getHeight();
                break;

            case 3: // '\003'

                image = GameCanvas.loadImage("/wuqi.png");
                width = image.getWidth();
                height = image.getHeight();
                break;

            case 4: // '\004'

                image = GameCanvas.loadImage("/jineng.png");
                width = image.getWidth();
                height = image.getHeight();
                break;

            case 5: // '\005'

                image = GameCanvas.loadImage("/hecheng.png");
                width = image.getWidth();
                height = image.getHeight();
                break;

            case 6: // '\006'

                image = GameCanvas.loadImage("/cangku.png");
                width = image.getWidth();
                height = image.getHeight();
                break;

            case 7: // '\007'

                image = GameCanvas.loadImage("/chs.png");
                width = image.getWidth();
                height = image.getHeight();
                break;

            case 8: // '\b'

                image = GameCanvas.loadImage("/xiaoqian.png");
                width = image.getWidth();
                height = image.getHeight();
                break;

            case 9: // '\t'

                image = GameCanvas.loadImage("/dubo.png");
                width = image.getWidth();
                height = image.getHeight();
                break;

            case 10: // '\n'

                image = GameCanvas.loadImage("/xidian.png");
                width = image.getWidth();
                height = image.getHeight();
                break;

            case 11: // '\013'

                image = GameCanvas.loadImage("/weibin.png");
                width = image.getWidth();
                height = image.getHeight();
                break;

            case 12: // '\f'

                animation = new Animation();
                animation.load(new DataInputStream(
                        getClass().getResourceAsStream("/e0.dat")));

                // The sheet is loaded only while the shared static field is null; once set, every
                // later sprite of this kind reuses it.
                if (GameCanvas.enemyImage0 == null) {
                    if (GameCanvas.characters[2].level < 10) {
                        GameCanvas.enemyImage0 = GameCanvas.loadImage("/e0.png");
                    } else {
                        GameCanvas.enemyImage0 = GameCanvas.loadImage("/e0.png");
                    }
                }
                image = GameCanvas.enemyImage0;
                animId = 0;
                frameTick = frameIndex = 0;
                width = 23;
                height = 20;
                offsetBaseX = -11;
                offsetBaseY = 0;
                hitX = 22;
                hitY = 20;
                jumpOffsetY = -12;
                stepOffset = 0;
                jumpHeight = 24;
                pauseTicks = 20;
                break;

            case 13: // '\r'

                animation = new Animation();
                animation.load(new DataInputStream(
                        getClass().getResourceAsStream("/e1.dat")));

                // The attack bonus is added on every construction at level 10 or above, even when
                // the cached image was loaded earlier.
                if (GameCanvas.characters[2].level < 10) {
                    if (GameCanvas.enemyImage1 == null) GameCanvas.enemyImage1 = GameCanvas.loadImage("/e1.png");
                } else {
                    if (GameCanvas.enemyImage1 == null) GameCanvas.enemyImage1 = GameCanvas.loadImage("/e1_1.png");
                    attack += 10;
                }
                image = GameCanvas.enemyImage1;
                animId = 0;
                frameTick = frameIndex = 0;
                width = 23;
                height = 44;
                offsetBaseX = -11;
                offsetBaseY = 0;
                hitX = 22;
                hitY = 20;
                jumpOffsetY = -30;
                stepOffset = 0;
                jumpHeight = 60;
                pauseTicks = 20;
                break;

            case 14: // '\016'
            case 18: // '\022'

                animation = new Animation();
                animation.load(new DataInputStream(
                        getClass().getResourceAsStream("/e2.dat")));

                // Kinds 14 and 18 share animation data and the enemyImage2 field, so whichever
                // kind is built first decides the sheet both use.
                if (kind == 14) {
                    if (GameCanvas.enemyImage2 == null) GameCanvas.enemyImage2 = GameCanvas.loadImage("/e2.png");
                } else if (kind == 18) {
                    if (GameCanvas.characters[2].level < 28) {
                        if (GameCanvas.enemyImage2 == null) GameCanvas.enemyImage2 = GameCanvas.loadImage("/e2_1.png");
                    } else {
                        if (GameCanvas.enemyImage2 == null) GameCanvas.enemyImage2 = GameCanvas.loadImage("/e2_2.png");
                        attack += 30;
                    }
                }
                image = GameCanvas.enemyImage2;
                animId = 0;
                frameTick = frameIndex = 0;
                width = 23;
                height = 50;
                offsetBaseX = -11;
                offsetBaseY = 0;
                hitX = 22;
                hitY = 20;
                jumpOffsetY = -30;
                stepOffset = 0;
                jumpHeight = 60;
                pauseTicks = 20;
                break;

            case 15: // '\017'

                animation = new Animation();
                animation.load(new DataInputStream(
                        getClass().getResourceAsStream("/e3.dat")));

                // Kind 15 also stores into enemyImage2, the same field used by kinds 14, 17 and
                // 18, and loads its file only if that field is still null.
                if (GameCanvas.characters[2].level < 14) {
                    if (GameCanvas.enemyImage2 == null) GameCanvas.enemyImage2 = GameCanvas.loadImage("/e3.png");
                } else {
                    if (GameCanvas.enemyImage2 == null) GameCanvas.enemyImage2 = GameCanvas.loadImage("/e3_1.png");
                    attack += 30;
                }
                image = GameCanvas.enemyImage2;
                animId = 0;
                frameTick = frameIndex = 0;
                width = 23;
                height = 44;
                offsetBaseX = -11;
                offsetBaseY = 0;
                hitX = 22;
                hitY = 20;
                jumpOffsetY = -30;
                stepOffset = 0;
                jumpHeight = 60;
                pauseTicks = 20;
                break;

            case 16: // '\020'

                animation = new Animation();
                animation.load(new DataInputStream(
                        getClass().getResourceAsStream("/e0.dat")));

                if (GameCanvas.enemyImage0 == null) {
                    if (GameCanvas.characters[2].level < 19) {
                        GameCanvas.enemyImage0 = GameCanvas.loadImage("/e0_1.png");
                    } else {
                        GameCanvas.enemyImage0 = GameCanvas.loadImage("/e0_2.png");
                    }
                }
                attack += 30;
                image = GameCanvas.enemyImage0;
                animId = 0;
                frameTick = frameIndex = 0;
                width = 23;
                height = 20;
                offsetBaseX = -11;
                offsetBaseY = 0;
                hitX = 22;
                hitY = 20;
                jumpOffsetY = -13;
                stepOffset = 0;
                jumpHeight = 26;
                pauseTicks = 20;
                break;

            case 17: // '\021'

                animation = new Animation();
                animation.load(new DataInputStream(
                        getClass().getResourceAsStream("/e4.dat")));

                // From level 29 on, both table values are doubled, for example an attack of 20
                // becomes 40.
                if (GameCanvas.characters[2].level < 29) {
                    if (GameCanvas.enemyImage2 == null) GameCanvas.enemyImage2 = GameCanvas.loadImage("/e4.png");
                } else {
                    if (GameCanvas.enemyImage2 == null) GameCanvas.enemyImage2 = GameCanvas.loadImage("/e4_1.png");
                    health *= 2;
                    attack *= 2;
                }
                image = GameCanvas.enemyImage2;
                animId = 0;
                frameTick = frameIndex = 0;
                width = 23;
                height = 44;
                offsetBaseX = -11;
                offsetBaseY = 0;
                hitX = 22;
                hitY = 20;
                jumpOffsetY = -30;
                stepOffset = 0;
                jumpHeight = 60;
                pauseTicks = 20;
                break;

            case 19: // '\023'

                animation = new Animation();
                animation.load(new DataInputStream(
                        getClass().getResourceAsStream("/e5.dat")));

                // Level 32 uses the base stats; for example level 33 takes the middle branch (+30
                // health, +10 attack), and level 35 or above takes the last one (+100, +40).
                if (GameCanvas.characters[2].level == 32) {
                    if (GameCanvas.enemyImage5 == null) GameCanvas.enemyImage5 = GameCanvas.loadImage("/e5.png");
                } else if (GameCanvas.characters[2].level < 35) {
                    if (GameCanvas.enemyImage5 == null) GameCanvas.enemyImage5 = GameCanvas.loadImage("/e5_1.png");
                    health += 30;
                    attack += 10;
                } else {
                    if (GameCanvas.enemyImage5 == null) GameCanvas.enemyImage5 = GameCanvas.loadImage("/e5_2.png");
                    health += 100;
                    attack += 40;
                }
                image = GameCanvas.enemyImage5;
                animId = 0;
                frameTick = frameIndex = 0;
                width = 23;
                height = 44;
                offsetBaseX = -11;
                offsetBaseY = 0;
                hitX = 22;
                hitY = 20;
                jumpOffsetY = -30;
                stepOffset = 0;
                jumpHeight = 60;
                pauseTicks = 20;
                break;

            case 20: // '\024'

                animation = new Animation();
                animation.load(new DataInputStream(
                        getClass().getResourceAsStream("/e6.dat")));

                // Only levels 35, 38 and 41 get their own sheet and bonus; any other level takes
                // the last branch with +100 health and +40 attack, where the sheet is chosen by
                // levels 42 to 44 only if none is cached yet.
                if (GameCanvas.characters[2].level == 35) {
                    if (GameCanvas.enemyImage6 == null) GameCanvas.enemyImage6 = GameCanvas.loadImage("/e6.png");
                } else if (GameCanvas.characters[2].level == 38) {
                    if (GameCanvas.enemyImage6 == null) GameCanvas.enemyImage6 = GameCanvas.loadImage("/e6_1.png");
                    health += 30;
                    attack += 10;
                } else if (GameCanvas.characters[2].level == 41) {
                    if (GameCanvas.enemyImage6 == null) GameCanvas.enemyImage6 = GameCanvas.loadImage("/e6_2.png");
                    health += 100;
                    attack += 40;
                } else {
                    if (GameCanvas.enemyImage6 == null) {
                        if (GameCanvas.characters[2].level == 42) {
                            GameCanvas.enemyImage6 = GameCanvas.loadImage("/e6.png");
                        } else if (GameCanvas.characters[2].level == 43) {
                            GameCanvas.enemyImage6 = GameCanvas.loadImage("/e6_1.png");
                        }
                        if (GameCanvas.characters[2].level == 44) {
                            GameCanvas.enemyImage6 = GameCanvas.loadImage("/e6_2.png");
                        }
                    }

                    health += 100;
                    attack += 40;
                }
                image = GameCanvas.enemyImage6;
                System.out.println("attack = " + attack);
                animId = 0;
                frameTick = frameIndex = 0;
                width = 23;
                height = 44;
                offsetBaseX = -11;
                offsetBaseY = 0;
                hitX = 22;
                hitY = 20;
                jumpOffsetY = -30;
                stepOffset = 0;
                jumpHeight = 60;
                pauseTicks = 20;
                break;
        }
        
        // Only kind 0 can pass here, since kind 1 was rewritten; resetState needs mode, which was
        // set to 4 above, to derive facing.
        if (kind < 2) {
            resetState();
            height = 50;
        }
        // Moves the hitbox left by half the width so it is centred; with width 16 a table hitboxX
        // of 5 becomes -3.
        hitboxX -= width >> 1;
    }

    /**
     * Starts a new sequence from its first frame and clears animDone; prevAnimId keeps the old id
     * for callers that restore it.
     */
    public void setAnimation(int id) {
        if (guardA != GuardTable.values[14]) return;

        prevAnimId = animId;
        animId = id;
        frameTick = 0;
        frameIndex = 0;
        animDone = false;
    }

    /**
     * Reverses the facing sign that draw uses to mirror the sprite and shift drawX.
     */
    public void flip(int dir) {
        if (guardC != GuardTable.values[16]) return;
        facing = -facing;
    }

    // Reads a big-endian unsigned 16-bit value from the character data table
    private int readShort() {
        if (guardC != GuardTable.values[16]) return 0;

        // Bytes are masked with 255 so sign extension cannot corrupt the result; bytes 1 and 44
        // give 1 * 256 + 44 = 300.
        byte byte1 = GameCanvas.characterData[readPos++];
        byte byte2 = GameCanvas.characterData[readPos++];

        return (byte1 & 255) << 8 | byte2 & 255;
    }

    /**
     * Returns drag, offsets, actState and stopped to zero; only kind 0 also has its facing derived
     * from mode.
     */
    public void resetState() {
        if (guardD != GuardTable.values[17]) return;
        dragX = 0;
        dragY = 0;

        offsetY = 0;
        offsetX = 0;
        actState = 0;
        stopped = false;
        if (kind == 0) {
            facing = mode == 4 ? 1 : -1;
        }
    }

    /**
     * Called once per tick; a frame stays on screen for its stored duration plus one call.
     */
    public void updateAnimation() {
        if (guardA != GuardTable.values[14]) return;

        if (!visible || animation == null) {
            return;
        }
        // The odd slot of the pair holds the duration; with a duration of 2, frameTick goes 0 to 1
        // to 2, and the third call resets it and advances the frame.
        if (frameTick < animation.partData[animId][(frameIndex << 1) + 1]) {
            frameTick++;
            return;
        }
        frameTick = 0;

        frameIndex++;
        // After the last frame the sequence loops to 0 and animDone marks that one full pass has
        // finished.
        if (frameIndex >= animation.partCounts[animId]) {
            frameIndex = 0;
            animDone = true;
        }
        return;
    }

    /**
     * x and y are the caller's screen position; offsetX/offsetY are added to them, and the clip is
     * restored to the full screen before returning.
     */
    public void draw(Graphics g, int x, int y) {
        if (guardD != GuardTable.values[17]) return;

        if (hidden || !visible) {
            return;
        }
        int spriteX = x + offsetX;
        int spriteY = y + offsetY;
        
        int facingShift = 8;

        // drawX ends up 8 pixels left of spriteX when facing right and 8 pixels right when facing
        // left.
        if (facing < 0) {
            facingShift = -facingShift;
        }
        
        drawX = spriteX - facingShift;
        switch (kind) {
            default:
                break;
            
            case 0: // '\0'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
                // Animated kinds are anchored at the bottom edge (spriteY + height), and the even
                // slot of the current pair gives the frame id to draw.
                animation.draw(g, image, drawX, spriteY + height, animation.partData[animId][(frameIndex << 1)], facing);
                break;

            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
                // The clip limits drawing to the image's own width and height.
                g.setClip(spriteX, spriteY, width, height);
                g.drawImage(image, spriteX, spriteY, 0);
                if (GameCanvas.markerState != null) {
                    // npcMarked is indexed by kind - 2, so kinds 2 to 11 map to entries 0 to 9;
                    // the done sheet is used when current equals target, otherwise the active
                    // sheet is used if the entry is marked.
                    if (GameCanvas.markerState.current == GameCanvas.markerState.target
                            && GameCanvas.markerState.npcMarked[kind - 2]) {
                        g.setClip(spriteX + 2, spriteY - 25, 17, 20);
                        // The 17 by 20 clip shows one 17-pixel cell, and shifting the image left
                        // by 17 or 34 selects the next cell. effectFrame 1 to 7 shows cell 0, 8 to
                        // 15 cell 1, and 16 to 23 cell 2; at 24 cell 1 is shown once and the
                        // counter resets to 0.
                        effectFrame++;
                        if (effectFrame < 8) {
                            g.drawImage(GameCanvas.doneMarkerSheet, spriteX + 2, spriteY - 25, 0);
                        } else if (effectFrame < 16) {
                            g.drawImage(GameCanvas.doneMarkerSheet, spriteX - 17 + 2, spriteY - 25, 0);
                        } else if (effectFrame < 24) {
                            g.drawImage(GameCanvas.doneMarkerSheet, spriteX - 34 + 2, spriteY - 25, 0);
                        } else if (effectFrame < 32) {
                            g.drawImage(GameCanvas.doneMarkerSheet, spriteX - 17 + 2, spriteY - 25, 0);
                            effectFrame = 0;
                        } else if (effectFrame < 32) {
                            g.drawImage(GameCanvas.doneMarkerSheet, spriteX + 2, spriteY - 25, 0);
                            effectFrame = 0;
                        }
                    } else if (GameCanvas.markerState.npcMarked[kind - 2]) {
                        g.setClip(spriteX + 2, spriteY - 25, 17, 20);
                        effectFrame++;
                        if (effectFrame < 8) {
                            g.drawImage(GameCanvas.activeMarkerSheet, spriteX + 2, spriteY - 25, 0);
                        } else if (effectFrame < 16) {
                            g.drawImage(GameCanvas.activeMarkerSheet, spriteX - 17 + 2, spriteY - 25, 0);
                        } else if (effectFrame < 24) {
                            g.drawImage(GameCanvas.activeMarkerSheet, spriteX - 34 + 2, spriteY - 25, 0);
                        } else if (effectFrame < 32) {
                            g.drawImage(GameCanvas.activeMarkerSheet, spriteX - 17 + 2, spriteY - 25, 0);
                            effectFrame = 0;
                        } else if (effectFrame < 32) {
                            g.drawImage(GameCanvas.activeMarkerSheet, spriteX + 2, spriteY - 25, 0);
                            effectFrame = 0;
                        }
                    }
                }
                break;

        }
        
        // Centres the damage number on the sprite by moving half the width toward the side it
        // faces.
        labelX = drawX + (facing == 1 ? width >> 1 : -(width >> 1));
        if (damageTimer > 0) {
            // Two is subtracted after each draw, so a timer starting at 20 shows the number for
            // ten draws.
            GameCanvas.drawDigits(g, "" + hitNumber, GameCanvas.digitSheet, labelX, spriteY
                    + textOffsets[damageTimer / 2 - 1]);
            damageTimer -= 2;
        }
        // Restores the full-screen clip so later drawing is not cut to this sprite's rectangle.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Directions are 1 down, 2 up, 3 right and 4 left; a move happens only while the drag value
     * stays inside the bounds, and each accepted move also calls nudge.
     */
    public void moveWithinBounds(int dir, int left, int top, int right, int bottom, int step) {
        if (guardC != GuardTable.values[16]) return;
        switch (dir) {
            case 1: // '\001'
                // The bottom check keeps room for two steps and the sprite's height; with bottom
                // 200, step 3 and height 50, moving down is allowed while dragY is below 144.
                if (dragY < bottom - (step << 1) - height) {
                    dragY += step;
                    nudge(dir);
                }
                break;

            case 2: // '\002'
                if (dragY > top + step) {
                    dragY -= step;
                    nudge(dir);
                }
                break;

            case 3: // '\003'
                // Horizontal moves use twice the step, and so does their limit check against right
                // and left.
                if (dragX < right - (step << 1)) {
                    dragX += step << 1;
                    nudge(dir);
                }
                break;

            case 4: // '\004'
                if (dragX > left + (step << 1)) {
                    dragX -= step << 1;
                    nudge(dir);
                }
                break;

        }
    }

    /**
     * Shifts the drawn offset by a fixed amount regardless of the step passed to moveWithinBounds:
     * 2 pixels vertically and 4 pixels horizontally.
     */
    public void nudge(int dir) {
        if (guardA != GuardTable.values[14]) return;
        switch (dir) {
            case 1: // '\001'
                offsetY += 2;
                break;

            case 2: // '\002'
                offsetY -= 2;
                break;

            case 3: // '\003'
                offsetX += 2 << 1;
                break;

            case 4: // '\004'
                offsetX -= 2 << 1;
                break;

        }
    }

    /**
     * Tests a point against the offset hitbox with inclusive edges, so a point exactly on the
     * right or bottom edge counts as inside.
     */
    public boolean isInHitbox(int x, int y) {
        if (guardC != GuardTable.values[16]) return false;
        if (x >= offsetX + hitboxX && y >= offsetY + hitboxY && x <= offsetX + hitboxX + hitboxW && y <= offsetY + hitboxY + hitboxH) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only x is tested, inclusive on both ends, over the span from offsetX to offsetX + width.
     */
    public boolean isInRangeX(int x, int y) {
        if (guardC != GuardTable.values[16]) return false;
        if (x >= offsetX && x <= offsetX + width) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only values 1 to 4 change mode; any other value leaves it as it was.
     */
    public void setMode(int i) {
        if (guardD != GuardTable.values[17]) return;
        switch (i) {
            case 1: // '\001'
                mode = 1;
                break;

            case 2: // '\002'
                mode = 2;
                break;

            case 3: // '\003'
                mode = 3;
                break;

            case 4: // '\004'
                mode = 4;
                break;

        }
    }

    /**
     * Sets the opposite of the given mode: 1 and 2 swap, and 3 and 4 swap, with each passed
     * through setMode.
     */
    public void swapMode(int i) {
        if (guardA != GuardTable.values[14]) return;
        switch (i) {
            case 1: // '\001'
                setMode(2);
                break;

            case 2: // '\002'
                setMode(1);
                break;

            case 3: // '\003'
                setMode(4);
                break;

            case 4: // '\004'
                setMode(3);
                break;

        }
    }

}
