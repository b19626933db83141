/*
 * Draws the game's text, dialog boxes, sprite-font labels, sprite digits and letterbox bars, and
 * starts and stops its MIDI music, all through static state shared across frames. Each drawing
 * method is meant to be called once per frame: scrolling, bar growth and typewriter text advance a
 * step per call and keep their progress in the static fields between calls. Marked-up story text
 * goes through layoutMarkedText, which draws one page, reveals characters gradually and returns
 * the range the caller should pass back next frame. setDialogMessage must run before drawDialog so
 * the title and text are set. playMusic keeps a single Player and only replaces it when a
 * different track is asked for.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Effects implements Tables {
    public static int g_coinPool = 0;
    public static int len_tmp = 0;
    public static boolean FLAG_BLACK;
    static int f_b;
    static int counter;
    private static int dialogWidth;
    private static int dialogHeight;
    private static Font DEFAULT_FONT;
    /**
     * Current heights in pixels of the top and bottom letterbox bars, grown and shrunk by
     * drawFadeBars; they persist between frames.
     */
    private static int NAVI_HEIGHT;
    private static int SOFTKEY_HEIGHT;
    public static int g_curH;
    /**
     * Indexed by the colour digit of the "[n" markup: element 0 is the colour drawn, element 1 is
     * passed to drawFontString as its desc argument.
     */
    private static int[][] fontColor;
    /**
     * Set once an actor effect has been spawned for the current page, so a marker redrawn on later
     * frames does not spawn it again; cleared when the confirm key turns the page or ends the
     * text.
     */
    private static boolean FLAG_ACTOR_CONTROL;
    private static int dialogType;
    public static int dialogState;
    private static String dialogTitle;
    private static String dialogText;
    /**
     * Vertical scroll offset of the dialog text, lowered each frame while the text is taller than
     * the box and reset to 0 when the dialog closes.
     */
    private static int len_l;

    private static int drawWrappedTextHeight(String s, Graphics g, int x, int y, int width,
                                             int color, int anchor, int clip_x, int clip_y, int clip_w, int clip_h) {
        int total = 0, break_flag = 0, start = 0, cw = 0, ch = 0;
        g.setClip(0, clip_y, 240, clip_h);
        g.setFont(DEFAULT_FONT);
        int cnt = width / DEFAULT_FONT.charWidth('\u5bbd');
        int len = s.length();

        while (ch < len) {
            if (s.charAt(ch) == '|' || cw >= cnt) {
                cw = 0;
                if (y + break_flag <= 320 && y + break_flag >= -20) {
                    g.setColor(color);
                    g.drawString(s.substring(start, ch), x, y + break_flag, anchor);
                }
                // A '|' is dropped from the next line, but a line broken for length keeps the
                // current character as its first.
                if (s.charAt(ch) == '|') start = ch + 1;
                else start = ch;
                break_flag += 20;
                total += 20;
            }
            ch++;
            cw++;
        }

        // Always true because start never passes ch, so the remainder is drawn even when it is
        // empty.
        if (start <= ch) {
            g.setColor(color);
            g.drawString(s.substring(start, ch), x, y + break_flag, anchor);
        }

        total += 20;
        return total;
    }

    /**
     * Wraps and draws exactly as drawWrappedTextHeight does, but always in white with a top-left
     * anchor and clipped horizontally. The returned width is the wide-character width times the
     * whole string length, '|' markers included, not the width of the longest line.
     */
    private static int drawWrappedTextWidth(String s, Graphics g, int x, int y, int width,
                                            int color, int anchor, int clip_x, int clip_y, int clip_w, int clip_h) {
        int total = 0, break_flag = 0, start = 0, cw = 0, ch = 0;
        g.setClip(clip_x, 0, clip_w, 320);
        g.setFont(DEFAULT_FONT);
        int char_width_tmp = DEFAULT_FONT.charWidth('\u5bbd');
        int cnt = width / char_width_tmp;
        int len = s.length();

        while (ch < len) {
            if (s.charAt(ch) == '|' || cw >= cnt) {
                cw = 0;
                if (y + break_flag <= 320 && y + break_flag >= -20) {
                    g.setColor(16777215);
                    g.drawString(s.substring(start, ch), x, y + break_flag, 20);
                }
                if (s.charAt(ch) == '|') start = ch + 1;
                else start = ch;
                break_flag += 20;
            }
            ch++;
            cw++;
        }

        if (start <= ch) {
            g.setColor(16777215);
            g.drawString(s.substring(start, ch), x, y + break_flag, 20);
        }

        total += char_width_tmp * s.length();
        return total;
    }

    /**
     * Animates the letterbox: while it is on and g_curH is -1, each call grows the bars by 7
     * pixels (top up to 56, bottom up to 40) and fills them black. Otherwise the heights shrink by
     * 7 per call without drawing, and both drop to 0 once the top height goes below zero.
     */
    static void drawFadeBars(Graphics g, int x0, int y0) {
        g.setClip(0, 0, 240, 320);
        if (GameCanvas.letterboxOn && g_curH == -1) {
            NAVI_HEIGHT += 7;
            SOFTKEY_HEIGHT += 7;
            if (NAVI_HEIGHT >= 56) NAVI_HEIGHT = 56;
            if (SOFTKEY_HEIGHT >= 40) SOFTKEY_HEIGHT = 40;
            g.setColor(0);
            g.fillRect(0, 0, 240, NAVI_HEIGHT);
            g.fillRect(0, 320 - SOFTKEY_HEIGHT, 240, SOFTKEY_HEIGHT);
        } else {
            NAVI_HEIGHT -= 7;
            SOFTKEY_HEIGHT -= 7;
            if (NAVI_HEIGHT < 0) {
                NAVI_HEIGHT = 0;
                SOFTKEY_HEIGHT = 0;
            }
        }
    }

    private static void drawFontString(String s, int x, int y, int anchor, Graphics g, int color, int desc, Font f) {
        g.setFont(f);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws one page of marked-up text from index dic_x at a fixed origin of (20, 248) and returns
     * {start, end} for the next frame. A row holds 205 / wide-char-width characters and a page
     * holds 50 / (font height + 1) rows; with a 12-pixel character that is 17 per row. On the last
     * character, confirm in game state 9 returns {-1, 0}. On a full page, confirm returns {i + 1,
     * i + 1} so the next page begins there. While typing it returns {dic_x, i}, and confirm jumps
     * straight to the end of the page. A marker at the very end of s makes charAt throw, and the
     * caught exception returns range as it stands.
     */
    private static int[] layoutMarkedText(String s, Graphics g, int dic_x, int typed_end,
                                          int start_x, int start_y, int next_chars_x, int next_chars_y,
                                          int block_width, boolean align_right) {
        int range[] = new int[2];
        try {
            Font f = DEFAULT_FONT;
            int char_width = f.charWidth('\u5bbd');
            int char_height = f.getHeight() + 1;
            int chars_TNC = 205 / char_width;
            int display_max_y = 50 / char_height;
            int total_y = 0, total_x = 0, start = dic_x, end = typed_end,
                    color_code = 0, style_code = 0, next_x = 20, next_y = 248;
            char ch_tmp;

            for (int i = dic_x; i < s.length(); i++) {
                char ch = s.charAt(i);
                // "[A".."[L" plus a three-digit actor id spawns an effect over that actor (999 is the player);
                // "[" plus a digit selects a text colour, "]" resets it
                if (ch == '[') {
                    i++;
                    ch = s.charAt(i);
                    if (ch >= 'A' && ch <= 'L') {
                        if (!FLAG_ACTOR_CONTROL) {
                            style_code = ch - 65;
                            // The three characters after the letter are read as the actor id; a
                            // non-numeric id becomes -1, so it spawns nothing.
                            String id_num_string = s.substring(i + 1, i + 4);
                            int id_num = -1;
                            try {
                                id_num = Integer.parseInt(id_num_string);
                            } catch (NumberFormatException numberformatexception) {
                                id_num = -1;
                            }
                            if (id_num > 0 && !FLAG_ACTOR_CONTROL) {
                                FLAG_ACTOR_CONTROL = true;
                                if (id_num == 999) {
                                    if (Actor.player != null) Effect.obtain(1, style_code, Actor.player.a_x, Actor.player.a_y - 7680, 0, false, 4, -1);
                                } else {
                                    Actor map_actor_temp = GameCanvas.getActorByIndex(id_num);
                                    if (map_actor_temp != null && map_actor_temp.modeChange >= 0) {
                                        Effect.obtain(1, style_code, map_actor_temp.a_x, map_actor_temp.a_y - 7680, 0, false, 4, -1);
                                    }
                                }
                            }
                        }
                        // Together with the i++ below this skips the three digits and one more
                        // character, so the character drawn is the fifth after the letter.
                        i += 4;
                    } else {
                        try {
                            // Only a single digit parses; any other character after '[' falls back
                            // to colour row 0.
                            color_code = Integer.parseInt((new StringBuffer()).append("").append(ch).toString());
                        } catch (NumberFormatException numberformatexception) {
                            color_code = 0;
                        }
                    }
                    i++;
                    ch = s.charAt(i);
                } else if (ch == ']') {
                    color_code = 0;
                    i++;
                    ch = s.charAt(i);
                }

                ch_tmp = ch;
                String ch_string = String.valueOf(ch_tmp);
                drawFontString(ch_string, next_x, next_y, 0, g, fontColor[color_code][0], fontColor[color_code][1], DEFAULT_FONT);
                next_x += char_width;
                total_x++;
                if (total_x >= chars_TNC) {
                    next_x = 20;
                    next_y += char_height;
                    total_y++;
                    total_x = 0;
                }

                // The end-of-text check comes before the page and typing checks, so the last
                // character always ends the loop even mid-page.
                if (i == s.length() - 1) {
                    if (GameCanvas.isKeyPressed(1048592) && GameCanvas.GAME_STATE == 9) {
                        FLAG_ACTOR_CONTROL = false;
                        start = end = 0;
                        start = -1;
                    }
                    break;
                }
                if (total_y >= display_max_y) {
                    if (GameCanvas.isKeyPressed(1048592) && GameCanvas.GAME_STATE == 9) {
                        FLAG_ACTOR_CONTROL = false;
                        end = i + 1;
                        start = end;
                    }
                    break;
                }
                // characters up to typed_end are shown at once, one more is revealed per call
                if (i > typed_end) {
                    end = i;
                    if (GameCanvas.isKeyPressed(1048592)) {
                        // Confirm while typing reveals the rest of the page at once.
                        end = findLineBreakIndex(s, dic_x, chars_TNC, display_max_y);
                        range[0] = dic_x;
                        range[1] = end;
                        return range;
                    }
                    break;
                }
            }

            range[0] = start;
            range[1] = end;
        } catch (Exception exception) {
            return range;
        }
        return range;
    }

    /**
     * Counts characters from dic_x using the same row and page limits as layoutMarkedText and
     * returns the index where the page ends: the last character of s, or the character that fills
     * the last row. A '[' marker skips two characters and a ']' one; the returned index stays 0
     * when dic_x is already past the end.
     */
    private static int findLineBreakIndex(String s, int dic_x, int width, int display_max_line) {
        int total_y = 0, total_x = 0, end = 0;
        for (int i = dic_x; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '[') {
                i++;
                ch = s.charAt(i);
                i++;
                ch = s.charAt(i);
            } else if (ch == ']') {
                i++;
                ch = s.charAt(i);
            }
            total_x++;
            if (total_x >= width) {
                total_x = 0;
                total_y++;
            }
            if (i == s.length() - 1) {
                end = i;
                break;
            }
            if (total_y >= display_max_line) {
                end = i;
                break;
            }
        }
        return end;
    }

    /**
     * A type of -2 or -3 builds the title from an info text prefixed to cmd.name; any other type
     * leaves the previous title. dialogState is set to 50 to mark the dialog as showing.
     */
    public static void setDialogMessage(int dialog_type, DialogData cmd, int step) {
        dialogType = dialog_type;
        dialogState = 50;
        if (dialogType == -2) dialogTitle = (new StringBuffer()).append(GameCanvas.infoTexts[99]).append(cmd.name).toString();
        else if (dialogType == -3) dialogTitle = (new StringBuffer()).append(GameCanvas.infoTexts[100]).append(cmd.name).toString();
        dialogText = cmd.text;
    }

    /**
     * Draws the title and the text below it, centred on x 120 and offset by the scroll position
     * len_l.
     */
    static void drawDialog(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawStaticInfoBox(0, 0, dialogWidth, dialogHeight, -872415232, g);
        int line_num1 = drawWrappedTextHeight(dialogTitle, g, 120, len_l + 10, dialogWidth, 0xffffff, 17, 0, 5, 240, 300);
        int line_num2 = drawWrappedTextHeight(dialogText, g, 120, len_l + line_num1 + 10, dialogWidth, 0xffffff, 17, 0, 5, 240, 300);
        int line_num = line_num1 + line_num2;
        // text taller than the box scrolls up and starts over from below
        if (line_num > dialogHeight - 5 && (len_l -= 4) < -line_num) len_l = line_num;
        // Any key closes the dialog, resets the scroll for the next one and returns to the state
        // saved in GameCanvas.keyState.
        if (GameCanvas.isAnyKeyPressed()) {
            len_l = 0;
            dialogState = 0;
            GameCanvas.setGameState(GameCanvas.keyState);
        }
    }

    /**
     * Draws s as sprite glyphs from actor 2, one frame per character, advancing 13 pixels for font
     * 0 and 17 for font 1. The frame is the character's index in a fixed glyph string: font 0 uses
     * the first string, and font 1 uses its own string with 42 added. A character missing from the
     * string gives frame -1 for font 0 and 41 for font 1. It returns the number of characters
     * drawn, or 0 when the row lies below 320 or at or above -20.
     */
    private static int drawCharRow(String s, int start_x, int start_y, int anc, int font_type, int frame, Graphics g) {
        int ch = 0;
        g.setClip(0, 0, 240, 320);
        int len = s.length();
        if (start_y > 320) return 0;
        if (start_y > -20) {
            int cx = start_x;
            for (ch = 0; ch < len; ch++) {
                int f = 0;
                char code = s.charAt(ch);
                switch (font_type) {
                    case 0:
                        f = "开始游戏继续返回主菜单帮助关于退出系统设置组额定网络更新联网任务更多QQ中心神秘商店"
                                .indexOf(code);
                        break;
                    case 1:
                        f = (new StringBuffer()).append("").append("更多游戏").toString().indexOf(code) + 42;
                        break;
                }
                GameCanvas.actors[2].drawActor(0, f, cx, start_y, false, false);
                int xspace = 0;
                switch (font_type) {
                    case 0:
                        xspace = 13;
                        break;
                    case 1:
                        xspace = 17;
                        break;
                    default:
                        xspace = 13;
                        break;
                }
                cx += xspace;
            }
            return ch;
        }
        return 0;
    }

    /**
     * Draws a non-negative number with digit sprites from actor 3, frame type + digit, and returns
     * its total width. A first pass sums the digit widths and the anchor picks the right edge:
     * RIGHT uses x_about, HCENTER x_about plus half the width, otherwise x_about plus the full
     * width. A second pass then draws the digits from least significant, moving left. Example:
     * 105, type 0, left anchor at 10 gives widths 13, 8, 13 and total 34, so x starts at 44 and
     * the digits land at 31, 18 and 10. Zero still draws one digit because each loop breaks only
     * after its first pass.
     */
    public static int drawNumber(int num, int type, int x_about, int y_about, int anc, Graphics g) {
        int initial_num = num;
        int current_num = num;
        int tmp = 0;
        int num_char_width_total = 0;

        // -1 first draws frame type + 10 at the anchor point; the digit loops then draw nothing
        // because the value is negative.
        if (num == -1) GameCanvas.actors[3].drawActor(0, type + 10, x_about, y_about, false, false, g);
        while (current_num >= 0) {
            tmp = current_num % 10;
            current_num /= 10;
            int charWidth = getSpriteWidth(type, tmp);
            num_char_width_total += charWidth;
            if (current_num == 0) break;
        }

        int x = 0;
        int paintSpaceWidth = 0;
        if ((anc & 8) != 0) x = x_about;
        else if ((anc & 1) != 0) x = x_about + num_char_width_total / 2;
        else x = x_about + num_char_width_total;

        current_num = initial_num;
        // A BOTTOM anchor raises y by a fixed height per type.
        if ((anc & 32) != 0) {
            paintSpaceWidth = 0;
            switch (type) {
                case 0:
                    paintSpaceWidth = 14;
                    break;
                case 1:
                default:
                    paintSpaceWidth = -1;
                    break;
                case 10:
                    paintSpaceWidth = 16;
                    break;
                case 11:
                    paintSpaceWidth = 21;
                    break;
                case 12:
                    paintSpaceWidth = 6;
                    break;
            }
            y_about -= paintSpaceWidth;
        }

        while (current_num >= 0) {
            tmp = current_num % 10;
            int numCharWidth = getSpriteWidth(type, tmp);
            x -= numCharWidth;
            GameCanvas.actors[3].drawActor(0, type + current_num % 10, x, y_about, false, false, g);
            current_num /= 10;
            if (current_num == 0) break;
        }
        return num_char_width_total;
    }

    /**
     * Width in pixels of a digit sprite, with the digit 1 narrower; any type besides 0, 11 and 12
     * yields -1.
     */
    private static int getSpriteWidth(int type, int code) {
        switch (type) {
            default:
                return -1;
            case 0:
                return code != 1 ? 13 : 8;
            case 11:
                return code != 1 ? 39 : 8;
            case 12:
                return code != 1 ? 8 : 4;
        }
    }

    private static Player g_curtPlayer;
    private static String[] f_name;
    public static boolean FLAG_SCREEN;
    private static int g_curtMusic;

    /**
     * Id -1 picks track 1 or 0 from bit 0 of GameCanvas.gameFlags, and nothing plays unless
     * FLAG_SCREEN is set. Asking for the track already loaded only calls start on the existing
     * player. Otherwise the old player is stopped and closed, and a new MIDI player is built from
     * f_name[music_id], or from a fixed logo file for -2. Ids -2 and 3 play once and the rest loop
     * forever, since a loop count of -1 means endless in the Mobile Media API. Every exception is
     * swallowed, so a failure simply leaves the music off.
     */
    public static void playMusic( int music_id ) {
        if (music_id == -1) music_id = (GameCanvas.gameFlags & 1) != 0 ? 1 : 0;
        if (!FLAG_SCREEN) return;
        try {
            if (g_curtPlayer != null) {
                if (g_curtMusic == music_id) {
                    try {
                        if (FLAG_SCREEN) g_curtPlayer.start();
                        else {
                            g_curtPlayer = null;
                            playMusic(-1);
                        }
                    } catch (Exception exception) {
                    }
                    return;
                }
                g_curtPlayer.stop();
                g_curtPlayer.close();
            }
            InputStream in = null;
            g_curtPlayer = null;
            if (music_id >= 0) {
                in = (new String()).getClass().getResourceAsStream(f_name[music_id]);
                g_curtPlayer = Manager.createPlayer(in, "audio/midi");
                g_curtPlayer.realize();
            } else if (music_id == -2) {
                in = (new String()).getClass().getResourceAsStream("/logo/sound1.mid");
                g_curtPlayer = Manager.createPlayer(in, "audio/midi");

            }
            if (music_id == -2) g_curtPlayer.setLoopCount(1);
            else if (music_id == 3) g_curtPlayer.setLoopCount(1);
            else g_curtPlayer.setLoopCount(-1);
            g_curtPlayer.start();
            g_curtMusic = music_id;
            in.close();
        } catch (Exception exception) {
        }
    }

    public static void stopMusic() {
        try {
            // 400 is Player.STARTED, so only a playing player is stopped; it stays allocated, so
            // playMusic with the same id resumes it.
            if (g_curtPlayer != null && g_curtPlayer.getState() == 400) g_curtPlayer.stop();
        } catch (Exception exception) {
        }
    }
}
