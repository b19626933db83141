/*
 * Keeps a fixed pool of 100 effect objects and links live slots in a doubly linked list through
 * index arrays, so obtain, update, render and release never allocate. obtain takes the first free
 * slot, appends it at the tail and sets it up by flag: 512 for moving numbers, 1024 for the single
 * combo banner, 128 for a bare entry, and otherwise an animated sprite from GameCanvas.actors.
 * update moves and ages effects and releases expired ones, while render draws them sorted by layer
 * and advances sprite frames. init must run first because it creates the pooled objects.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect implements Tables {

    private static Effect[] pool = new Effect[100];
    /**
     * Per-slot links of the live list. -1 ends a chain, and head and tail hold its ends.
     */
    private static short[] nextIndex;
    private static short[] prevIndex;
    private static int head;
    /**
     * Slot state: -1 means free and 1 means live; obtain scans it for the first -1.
     */
    private static short[] inUse;
    private static int tail;
    private static short count;

    private static Effect comboBanner;
    static int comboCount;
    private static int lastCombo;
    private static int comboTicks;
    /**
     * Read by flag 1 effects in groups of seven ints: a frame, then x and y in 8.8 fixed point.
     * 350 ints give 50 entries.
     */
    private static int[] trail = new int[350];
    /**
     * Scratch links for render's layer-sorted draw list, rebuilt on every call.
     */
    private static int[] drawNext;
    private static int FLAG_FROZEN;
    private static int FLAG_HIDDEN;

    private int poolIndex;
    private int layer;
    private int posX;
    private int posY;
    private int velX;
    private int velY;
    private int accX;
    private int accY;
    private int flags;
    private int duration;
    private int age;
    private int state;
    private int kind;
    private int unused;
    private Animation anim;
    private int frameTick;
    private int frameDuration;
    private int frame;
    private int frameIndex;
    private boolean finished;
    private boolean mirrored;
    private int sequence;

    static {

        int[] presets = new int[]{2560, 2048, 0, 0, 1536, 1536, 0, 0, 1280, 768, 0, 0, 1024, 512, 0, 0};
        drawNext = new int[100];
        FLAG_FROZEN = 4096;
        FLAG_HIDDEN = 8192;
    }

    public static void init() {
        nextIndex = new short[100];
        prevIndex = new short[100];
        tail = 0;
        head = -1;
        count = 0;
        inUse = new short[100];
        for (int i = 0; i < 100; ++i) {
            pool[i] = new Effect();
        }
        for (int i = 0; i < 100; ++i) {
            pool[i].poolIndex = i;
            inUse[i] = -1;
            nextIndex[i] = (short) (i + 1);
            prevIndex[i] = (short) (i - 1);
        }
    }

    /**
     * Returns every slot to free without creating objects, so init must have run; it also drops
     * any combo banner.
     */
    public static void clear() {
        comboBanner = null;
        comboCount = 0;
        nextIndex = new short[100];
        prevIndex = new short[100];
        tail = 0;
        head = -1;
        count = 0;
        inUse = new short[100];
        for (int i = 0; i < 100; ++i) {
            pool[i].clearState();
            pool[i].poolIndex = i;
            inUse[i] = -1;
            nextIndex[i] = (short) (i + 1);
            prevIndex[i] = (short) (i - 1);
        }
    }

    /**
     * Unlinks a slot from the live list, patching its neighbours, or head and tail when the slot
     * is at an end. It then resets the slot's fields for reuse.
     */
    private static void release(int index) {
        inUse[index] = -1;

        if(index!= head)
            nextIndex[prevIndex[index]] = nextIndex[index];
        else {
            head = nextIndex[index];
            if(nextIndex[index] != -1)
            	prevIndex[nextIndex[index]] = -1;
        }

        if(nextIndex[index] != -1)
            prevIndex[nextIndex[index]] = prevIndex[index];
        else {
            if(prevIndex[index] != -1)
                nextIndex[prevIndex[index]] = -1;

            tail = prevIndex[index];
        }

        --count;
        pool[index].clearState();
    }

    /**
     * extra is used only by 512 effects, as their motion preset row and state. duration matters
     * only for 512 and 1024, and a sprite with a negative sequence skips frame and motion setup.
     */
    public static Effect obtain(int kind, int sequence, int x, int y, int extra, boolean mirror, int flags, int duration) {
        // While a combo is counting, a new 1024 request reuses the current comboBanner and only
        // restarts its age instead of taking a slot.
        if (((flags & 1024) != 0) && (comboCount != 0) && (comboBanner != null)) {
            comboBanner.kind = kind;
            comboBanner.age = 0;
            return comboBanner;
        }

        int slot = -1;

        // When all 100 slots are live, the search fails and obtain returns null, so callers must
        // handle null.
        for (int i = 0; i < 100; ++i) {
            if (inUse[i] == -1) {
                slot = i;
                break;
            }
        }

        Effect effect;
        if (slot < 0)
            effect = null;
        else {
            // The new slot becomes the tail; on an empty list it also becomes the head.
            nextIndex[slot] = -1;
            if (head == -1)
                head = slot;
            else {
                prevIndex[slot] = (short) tail;
                nextIndex[prevIndex[slot]] = (short) slot;
            }

            inUse[slot] = 1;
            tail = slot;
            effect = pool[slot];
        }

        Effect created = effect;
        if (effect != null) {
            created.flags = flags;
            created.posX = x;
            created.posY = y;
            created.layer = 10;
            // Layer 50 draws numbers above the banner at 20 and sprites at 10.
            if ((flags & 512) != 0) {
                created.kind = kind;
                created.duration = duration;
                created.sequence = sequence;
                created.layer = 50;
                // The caller's extra picks the preset row and becomes the state that update
                // checks; clearState does not reset state, so it is set here for each use.
                created.state = extra;
                int row = created.state;
                created.velX = Tables.numberMotion[row][0];
                created.velY = Tables.numberMotion[row][1];
                created.accX = Tables.numberMotion[row][2];
                created.accY = Tables.numberMotion[row][3];
            } else if ((flags & 1024) != 0) {
                // This becomes the single comboBanner; update releases it once its age passes 30.
                comboBanner = created;
                created.state = 2;
                created.kind = kind;
                created.duration = duration;
                created.sequence = sequence;
                created.layer = 20;
            } else if ((flags & 128) != 0)
                created.layer = 10;
            else {
                if ((flags & 64) != 0)
                    created.layer = 10;
                created.anim = GameCanvas.actors[kind];
                created.mirrored = mirror;
                if (sequence >= 0) {
                    created.finished = false;
                    created.sequence = sequence;
                    created.frameIndex = 0;
                    created.frameTick = 0;
                    created.loadFrame();
                    // four velocity values per sequence entry
                    byte base = created.anim.moveIndex[created.sequence];
                    // Each entry holds horizontal speed, vertical speed, horizontal acceleration
                    // and vertical acceleration at offsets 0 to 3, so base 3 reads indices 12 to
                    // 15. Mirroring negates only the horizontal pair.
                    created.accY = 0;
                    created.velY = 0;
                    created.velY = created.anim.velocityTable[(base << 2) + 1];
                    created.accY = created.anim.velocityTable[(base << 2) + 3];
                    created.velX = 0;
                    created.accX = 0;
                    created.velX = created.anim.velocityTable[base << 2];
                    if (created.mirrored)
                        created.velX = -created.velX;

                    created.accX = created.anim.velocityTable[(base << 2) + 2];
                    if (created.mirrored)
                        created.accX = -created.accX;

                    // This second pass sets the vertical values again, from the same offsets 1
                    // and 3.
                    created.velY = 0;
                    created.accY = 0;
                    created.velY = created.anim.velocityTable[(base << 2) + 1];
                    created.accY = created.anim.velocityTable[(base << 2) + 3];
                }
            }
        }

        return created;
    }

    public static void render(Graphics graphics) {
        int first = -1;

        // build a draw list sorted by layer
        for (int index = head; index >= 0; index = nextIndex[index]) {
            int layer = pool[index].layer;
            if (layer >= 0) {
                int next = first;
                int prev = -1;

                while (next >= 0) {
                    if (pool[next].layer > layer)
                        break;

                    prev = next;
                    next = drawNext[next];
                }

                if (prev < 0)
                    first = index;
                else
                    drawNext[prev] = (short) index;

                drawNext[index] = (short) next;
            }
        }

        for (int current = first; current >= 0; current = drawNext[current]) {
            Effect fx = pool[current];
            // Flag 8192 only skips drawing; the effect still ages and can expire in update.
            if ((fx.flags & FLAG_HIDDEN) == 0) {
                // Positions are 8.8 fixed point, shifted down and made relative to the camera.
                if ((fx.flags & 512) != 0)
                    Effects.drawNumber(fx.kind, fx.sequence, (fx.posX >> 8) - GameCanvas.cameraX, (fx.posY >> 8) - GameCanvas.cameraY, 17, graphics);
                else if ((fx.flags & 1024) != 0) {
                    // The banner draws only for kind 2 or more, in screen coordinates. During the
                    // first three combo ticks it slides in: age 0 is at posX+145, age 1 at +105
                    // and age 2 at +65. After age 27 it slides back out to +145 at age 30, and
                    // otherwise rests at +25. A reused banner resets its age but not comboTicks,
                    // so it does not slide in again.
                    if (fx.kind >= 2)
                        if (comboTicks < 3) {
                            GameCanvas.actors[3].drawFrame(0, 10, fx.posX + (3 - fx.age) * 40 + 25, fx.posY, false, false);
                            Effects.drawNumber(fx.kind, fx.sequence, fx.posX + (3 - fx.age) * 40 + 25, fx.posY + 25, 33, graphics);
                            GameCanvas.actors[3].drawFrame(0, 11, fx.posX + (3 - fx.age) * 40 + 25, fx.posY + 5, false, false);
                        } else if (fx.age > 27) {
                            GameCanvas.actors[3].drawFrame(0, 10, fx.posX + (3 - (30 - fx.age)) * 40 + 25, fx.posY, false, false);
                            Effects.drawNumber(fx.kind, fx.sequence, fx.posX + (3 - (30 - fx.age)) * 40 + 25, fx.posY + 25, 33, graphics);
                            GameCanvas.actors[3].drawFrame(0, 11, fx.posX + (3 - (30 - fx.age)) * 40 + 25, fx.posY + 5, false, false);
                        } else {
                            GameCanvas.actors[3].drawFrame(0, 10, fx.posX + 25, fx.posY, false, false);
                            Effects.drawNumber(fx.kind, fx.sequence, fx.posX + 42, fx.posY + 25, 33, graphics);
                            GameCanvas.actors[3].drawFrame(0, 11, fx.posX + 25, fx.posY + 5, false, false);
                        }

                } else {
                    // Flag 4 sprites advance one tick per draw. After frameDuration ticks the next
                    // frame loads, and passing the sequence's frame count wraps to 0 and sets
                    // finished for update to see. Flag 2048 draws at raw coordinates.
                    if ((fx.flags & 4) != 0) {
                        if ((fx.flags & 2048) != 0)
                            fx.anim.drawFrame(-1, fx.frame, fx.posX, fx.posY, fx.mirrored, false, graphics);
                        else
                            fx.anim.drawFrame(-1, fx.frame, (fx.posX >> 8) - GameCanvas.cameraX, (fx.posY >> 8) - GameCanvas.cameraY, fx.mirrored, false, graphics);

                        if (fx.frameTick >= 0)
                            ++fx.frameTick;

                        if (fx.frameTick >= fx.frameDuration) {
                            fx.frameIndex++;
                            if (fx.frameIndex >= fx.anim.frameCounts[fx.sequence]) {
                                fx.frameIndex = 0;
                                fx.finished = true;
                            }

                            fx.frameTick = 0;
                            fx.loadFrame();
                        }
                    } else if ((fx.flags & 1) != 0) {
                        for (int i = 0; i < trail.length / 7; ++i)
                            fx.anim.drawFrame(0, trail[i * 7], trail[i * 7 + 1] >> 8, trail[i * 7 + 2] >> 8, false, false);
                    }
                }
            }
        }
    }

    /**
     * Integrates motion for 512 effects, ages all live effects and ends the combo.
     */
    public static void update() {

        for(int index = head; index != -1; index = nextIndex[index]) {
            Effect effect = pool[index];
            // Numbers with a nonzero state hold still while age is 10 or less and start moving on
            // their twelfth update. They are released once age passes duration, so a duration of
            // 20 ends on the 22nd update.
            if((effect.flags & 512) != 0) {
                if(effect.state == 0 || effect.age > 10) {
                    effect.posX += effect.velX;
                    effect.posY += effect.velY;
                    effect.velX += effect.accX;
                    effect.velY += effect.accY;
                }

                if(effect.duration < effect.age) {
                    release(effect.poolIndex);
                    continue;
                }
            } else if((effect.flags & 1024) == 0) {
                if((effect.flags & 4) != 0) {
                    // Finished sprites are released unless flag 4096 is set. Banners skip this
                    // check and keep ageing until the combo check below.
                    if((~effect.flags & 4096) != 0 && effect.finished)
                        release(effect.poolIndex);
                }
            }

            ++effect.age;
        }

        // comboTicks grows only while a combo runs, and is reset when the banner expires at age
        // 31.
        if(comboCount > 0) {
            ++comboTicks;
            if(lastCombo != comboCount)
                lastCombo = comboCount;

            // Relies on comboBanner being set whenever comboCount is positive; a positive comboCount
            // with no comboBanner throws here.
            if(comboBanner.age > 30) {
                comboTicks = 0;
                comboCount = 0;
                lastCombo = 0;
                release(comboBanner.poolIndex);
                comboBanner = null;
            }
        }
    }

    /**
     * Resets flags, timing and motion for reuse. State, kind, anim, frame, finished and mirrored
     * keep their old values, so obtain sets the ones it needs.
     */
    private void clearState() {
        flags = 0;
        unused = 0;
        duration = 0;
        age = 0;
        layer = 10;
        frameIndex = 0;
        frameTick = 0;
        sequence = 0;
        frameDuration = 0;
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
    }

    /**
     * Each sequence stores frame and duration pairs, so entry n sits at 2n and 2n+1. The frame is
     * read as unsigned, turning -1 into 255. If the read throws, the trace is printed and the
     * previous frame is kept.
     */
    private void loadFrame() {
        try {
            frame = anim.sequences[sequence][frameIndex << 1];
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(frame < 0)
            frame += 256;

        frameDuration = anim.sequences[sequence][(frameIndex << 1) + 1];
    }
}
