/*
 * Static helpers that draw the game's overlays and run its background music: color gradients,
 * outlined and wrapped text, a paged dialogue box with inline color and effect tags, a scrolling
 * item message panel, sprite-glyph labels and numbers, letterbox bars, a three-layer snowfall and
 * a MIDI player. All state lives in static fields shared across calls. Each draw method is meant
 * to run once per frame and carries its progress over to the next frame: bar heights, dialogue
 * reveal position, scroll offset and flake positions. setContent must fill the message before
 * drawScroll shows it, and needsReset must be set before drawSnow first runs so the flake arrays
 * get positions and speeds. Text measuring treats every character as wide as one reference glyph
 * of the shared font.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Game implements Tickable
{

	/**
	 * Screen modes for the mode field, and negative page types for setContent; only the two item
	 * page types choose a headline.
	 */
	public static final int
	// modes
	MODE_SMALL		= 0,
	MODE_BIG		= 1,

	PAGETYPE_ITEM_GAIN		= -2,
	PAGETYPE_ITEM_LOSE		= -3;

	/**
	 * MODE_BIG makes fillGradient convert its colors through SpriteSheet.convertColor and makes
	 * drawSnow pick faster flake speeds.
	 */
	public static int mode=MODE_SMALL;

	static boolean paused;

	public static Image backgroundImage;
	
	static int clockSeconds;
	static int lastChoice;
	private static int clipWidth;
	private static int clipHeight;
	private static Font font;
	/**
	 * Current heights in pixels of the top and bottom letterbox bars, changed by 7 on each
	 * drawLetterbox call.
	 */
	private static int fadeTop;
	private static int fadeBottom;
	public static int lastIndex;
	/**
	 * Rows are chosen by the digit in a "[n" dialogue tag; column 0 is the fill color and column 1
	 * the outline color.
	 */
	private static int colorTable[][];
	/**
	 * Set once an effect tag on the current dialogue page has spawned its effect, so redrawing the
	 * page each frame does not spawn it again; cleared when the page advances.
	 */
	private static boolean tagHandled;
	private static int pageType;
	/**
	 * Set to 50 by setContent and zeroed when drawScroll is dismissed.
	 */
	public static int messageTimer;
	private static String messageLine1;
	private static String bodyText;
	/**
	 * Vertical scroll of the message panel text in pixels; it decreases while the text is taller
	 * than the panel.
	 */
	private static int messageScrollY;
	/**
	 * Resource paths indexed by track number in playMusic.
	 */
	private static String[] midiResources;
	/**
	 * playMusic returns without touching the player unless this is true.
	 */
	public static boolean confirmSelected;
	/**
	 * Track of the player last started, compared with each request so the same track is resumed
	 * instead of reloaded.
	 */
	private static int currentTrack;
	private static Player player;
	/**
	 * Three flake layers in world coordinates: the X1/Y1 layer moves by snowSpeed1, the X2/Y2
	 * layer by snowSpeed2 and the X3/Y3 layer by snowSpeed3.
	 */
	private static int[] snowX1;
	private static int[] snowY1;
	private static int[] snowSpeed1;
	private static int[] snowX2;
	private static int[] snowY2;
	private static int[] snowSpeed2;
	private static int[] snowX3;
	private static int[] snowY3;
	private static int[] snowSpeed3;
	/**
	 * When true, the next drawSnow call rolls new speeds and positions around the camera and then
	 * clears it.
	 */
	static boolean needsReset;
	
	/**
	 * Fills the band row by row with a color blended linearly from topColor to bottomColor, using
	 * 16.16 fixed point; equal colors take a single fillRect instead.
	 */
	private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
		// Colors are converted before the channels are split, so both branches use the converted
		// values.
		if(mode == MODE_BIG) {
			topColor = SpriteSheet.convertColor(topColor);
			bottomColor = SpriteSheet.convertColor(bottomColor);
		}

		if(topColor == bottomColor) {
			graphics.setColor(topColor);
			graphics.fillRect(0, y, width, height);
		} else {
			int topRed = topColor >> 16 & 255;
			int bottomRed = bottomColor >> 16 & 255;
			int topGreen = topColor >> 8 & 255;
			int bottomGreen = bottomColor >> 8 & 255;
			int topBlue = topColor >> 0 & 255;
			int bottomBlue = bottomColor >> 0 & 255;

			for(int row = 0; row < height; ++row) {
				// For height 4 and row 2, ratio is 32768, so a red channel going from 0 to 255
				// gets 0 + (32768 * 255 >> 16) = 127.
				int ratio = (row << 16) / height;
				graphics.setColor((topRed + (ratio * (bottomRed - topRed) >> 16)) << 16 | (topGreen + (ratio * (bottomGreen - topGreen) >> 16)) << 8 | topBlue + (ratio * (bottomBlue - topBlue) >> 16));
				graphics.drawRect(0, y + row, width, 1);
			}
		}

	}

	// '|' starts a new line; lines also wrap after width / char width characters
	public static int drawWrappedText(String text, Graphics graphics, int x, int y, int width, int textColor, int outlineColor, int anchor, int clipX, int clipY, int clipW, int clipH) {
		int pos = 0;
		int lineStart = 0;
		int lineOffset = 0;
		int totalHeight = 0;
		graphics.setClip(0, clipY, clipW, clipH);
		graphics.setFont(font);
		// Every character counts as wide as the reference glyph, so charsPerLine is a fixed count:
		// width 100 with a 12 px glyph gives 8 characters per line.
		int charsPerLine = width / font.charWidth('宽');
		int column = 0;

		while(pos < text.length()) {
			// A line is flushed at a '|' (code 124) or when the column count fills.
			if(text.charAt(pos) == 124 || column >= charsPerLine) {
				column = 0;
				// Lines whose top would fall outside -20..240 still advance the offset but are not
				// drawn.
				if(lineOffset + y <= 240 && lineOffset + y >= -20) {
					// An outline color of -1 means plain text; otherwise the line is stamped four
					// times one pixel off in the outline color, then once on top in the text
					// color.
					if(outlineColor == -1) {
						graphics.setColor(textColor);
						graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset, anchor);
					} else {
						graphics.setColor(outlineColor);
						graphics.drawString(text.substring(lineStart, pos), x + 1, y + lineOffset, anchor);
						graphics.drawString(text.substring(lineStart, pos), x - 1, y + lineOffset, anchor);
						graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset + 1, anchor);
						graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset - 1, anchor);
						graphics.setColor(textColor);
						graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset, anchor);
					}
				}

				// A '|' belongs to neither line, while a width break starts the next line at the
				// current character, so no visible character is dropped.
				if(text.charAt(pos) == 124) {
					lineStart = pos + 1;
				} else {
					lineStart = pos;
				}

				// Each line takes a fixed 20 pixels, whatever the font height.
				lineOffset += 20;
				totalHeight += 20;
			}

			++pos;
			++column;
		}

		// lineStart never passes pos, so the last line is always drawn, even when empty, and it
		// skips the range check the other lines get.
		if(lineStart <= pos) {
			if(outlineColor == -1) {
				graphics.setColor(textColor);
				graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset, anchor);
			} else {
				graphics.setColor(outlineColor);
				graphics.drawString(text.substring(lineStart, pos), x + 1, y + lineOffset, anchor);
				graphics.drawString(text.substring(lineStart, pos), x - 1, y + lineOffset, anchor);
				graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset + 1, anchor);
				graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset - 1, anchor);
				graphics.setColor(textColor);
				graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset, anchor);
			}
		}

		// Returns 20 per flushed line plus 20 for the last one: 20 characters at 8 per line flush
		// twice and return 60, and empty text returns 20.
		return totalHeight + 20;
	}

	/**
	 * Breaks lines like drawWrappedText but always draws white text with a black one-pixel outline
	 * and anchor 36 (LEFT|BOTTOM), clipping only horizontally over the full 240-pixel height.
	 */
	private static int drawShadowedText(String text, Graphics graphics, int x, int y, int width, int color, int outlineColor, int anchor, int clipX, int clipY, int clipW, int clipH) {
		int pos = 0;
		int lineStart = 0;
		int lineOffset = 0;
		graphics.setClip(clipX, 0, clipW, 240);
		graphics.setFont(font);
		int charWidth = font.charWidth('宽');
		int charsPerLine = width / charWidth;
		int column = 0;

		while(pos < text.length()) {
			if(text.charAt(pos) == 124 || column >= charsPerLine) {
				column = 0;
				if(lineOffset + y <= 240 && lineOffset + y >= -20) {
					graphics.setColor(0);
					graphics.drawString(text.substring(lineStart, pos), x + 1, y + lineOffset, 36);
					graphics.drawString(text.substring(lineStart, pos), x - 1, y + lineOffset, 36);
					graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset + 1, 36);
					graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset - 1, 36);
					graphics.setColor(16777215);
					graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset, 36);
				}

				if(text.charAt(pos) == 124) {
					lineStart = pos + 1;
				} else {
					lineStart = pos;
				}

				lineOffset += 20;
			}

			++pos;
			++column;
		}

		if(lineStart <= pos) {
			graphics.setColor(0);
			graphics.drawString(text.substring(lineStart, pos), x + 1, y + lineOffset, 36);
			graphics.drawString(text.substring(lineStart, pos), x - 1, y + lineOffset, 36);
			graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset + 1, 36);
			graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset - 1, 36);
			graphics.setColor(16777215);
			graphics.drawString(text.substring(lineStart, pos), x, y + lineOffset, 36);
		}

		// Returns text.length() times the reference glyph width, '|' separators included, not the
		// size of the wrapped block.
		return text.length() * charWidth;
	}

	/**
	 * While a cutscene is active and lastIndex is -1, each call grows both bars by 7 px, up to 43
	 * on top and 30 at the bottom, and paints them black; otherwise each call only shrinks the
	 * heights, drawing nothing. From 0, the top reaches 43 on the seventh call and the bottom
	 * reaches 30 on the fifth.
	 */
	static void drawLetterbox(Graphics graphics, int x, int y) {
		graphics.setClip(0, 0, 320, 240);
		if(GameCanvas.cutsceneActive && lastIndex == -1) {
			fadeTop += 7;
			fadeBottom += 7;
			if(fadeTop >= 43) {
				fadeTop = 43;
			}

			if(fadeBottom >= 30) {
				fadeBottom = 30;
			}

			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, fadeTop);
			graphics.fillRect(0, 240 - fadeBottom, 320, fadeBottom);
		} else {
			fadeTop -= 7;
			fadeBottom -= 7;
			// Both heights are zeroed together once the top height drops below zero.
			if(fadeTop < 0) {
				fadeTop = 0;
				fadeBottom = 0;
			}
		}

	}

	
	/**
	 * Draws one string, first stamped four times one pixel off in outlineColor when outlined is
	 * true, then in color at the exact position.
	 */
	private static void drawOutlinedString(String text, int x, int y, int anchor, boolean outlined, Graphics graphics, int color, int outlineColor, Font textFont) {
		graphics.setFont(textFont);
		if(outlined) {
			graphics.setColor(outlineColor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
			graphics.drawString(text, x, y - 1, anchor);
		}

		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	// "[A".."[L" plus a three digit sprite id spawns an effect, "[n" selects color n, "]" resets the color
	private static int[] layoutText(String text, Graphics graphics, int startIndex, int shownIndex, int width, int height, int color, int outlineColor, int anchor, boolean outlined) {
		// results[0] is the index the page starts at and results[1] the last index revealed; the
		// caller feeds them back as startIndex and shownIndex on the next frame. Any exception,
		// such as a tag cut off at the end of the text, returns {0, 0}.
		int[] results = new int[2];

		try {
			int charWidth = font.charWidth('宽');
			int lineHeight = font.getHeight() + 1;
			// The box is fixed: text starts at (20, 168), wraps after 285 px and holds as many
			// lines as fit in 50 px at font height plus one.
			int charsPerLine = 285 / charWidth;
			int maxLines = 50 / lineHeight;
			int lineCount = 0;
			int column = 0;
			int penX = 20;
			int penY = 168;
			int pageEnd = shownIndex;
			int pageStart = startIndex;
			int textColorIndex = 0;
			int i = startIndex;
			while(i < text.length()) {

				char c;

				// '[' (code 91) opens a tag. Letters 'A'..'L' (65..76) name effect 0..11 and are
				// followed by a three-digit sprite id: 999 targets the hero, and any other id
				// targets the sprite found by that id, provided its poolIndex is not negative.
				if((c = text.charAt(i)) == 91) {
					++i;

					char tag;

					if((tag = text.charAt(i)) >= 65 && tag <= 76) {
						if(!tagHandled) {
							int effectIndex = tag - 65;
							String idText = text.substring(i + 1, i + 4);

							int id;

							try {
								id = Integer.parseInt(idText);
							} catch (NumberFormatException ex) {
								id = -1;
							}

							// Ids that are not numbers parse to -1 and, like 0, spawn nothing.
							if(id > 0) {
								if(!tagHandled) {
									tagHandled = true;
									Sprite target;
									if(id == 999) {
										if(Sprite.hero != null) {
											Battle.spawnEffect(4, effectIndex, Sprite.hero.posX, Sprite.hero.posY - 10240, 0, false, 4, -1);
										}
									} else if((target = GameCanvas.findSprite(id)) != null && target.poolIndex >= 0) {
										Battle.spawnEffect(4, effectIndex, target.posX, target.posY - 10240, 0, false, 4, -1);
									}
								}
							}
						}

						// Skips the letter and the three digits; the ++i below also steps over the
						// character after the digits, so for "[A123]x" the character drawn is 'x'.
						i += 4;
					} else {
						// Any other tag character is read as a color digit, falling back to row 0
						// when it is not a digit.
						try {
							textColorIndex = Integer.parseInt("" + tag);
						} catch (NumberFormatException ex) {
							textColorIndex = 0;
						}
					}

					// The character after a tag is drawn in this same pass.
					++i;
					c = text.charAt(i);
				} else if(c == 93) {
					textColorIndex = 0;
					++i;
					c = text.charAt(i);
				}

				drawOutlinedString(String.valueOf(c), penX, penY, 0, true, graphics, colorTable[textColorIndex][0], colorTable[textColorIndex][1], font);
				penX += charWidth;
				++column;
				if(column >= charsPerLine) {
					penX = 20;
					penY += lineHeight;
					column = 0;
					++lineCount;
				}

				// Reaching the last character stops the layout; the confirm key in game state 9
				// then returns pageStart -1 and pageEnd 0 to mark the dialogue finished.
				if(i == text.length() - 1) {
					if(GameCanvas.isKeyPressed(1048592) && GameCanvas.gameState == 9) {
						tagHandled = false;
						pageEnd = 0;
						pageStart = -1;
					}
					break;
				}

				// A full box stops the layout; the confirm key in state 9 sets both indices past
				// the last drawn character, so the next page starts there.
				if(lineCount >= maxLines) {
					if(GameCanvas.isKeyPressed(1048592) && GameCanvas.gameState == 9) {
						tagHandled = false;
						pageEnd = pageStart = i + 1;
					}
					break;
				}

				// Characters up to shownIndex are drawn every frame; the first one past it is
				// drawn, recorded as pageEnd, and ends the pass, so each call reveals one more
				// character. With startIndex 0 and shownIndex 4, indices 0 to 5 are drawn and 5 is
				// returned.
				if(i <= shownIndex) {
					++i;
					continue;
				}
				pageEnd = i;
				// Pressing the key mid-reveal returns the page's last index from findPageBreak, so
				// the next frame draws the whole page at once.
				if(GameCanvas.isKeyPressed(1048592)) {
					int breakIndex = findPageBreak(text, startIndex, charsPerLine, maxLines);
					results[0] = startIndex;
					results[1] = breakIndex;
					return results;
				}
				break;
			}
			// When the loop stops at the end or on a full box without a key press, the incoming
			// indices come back unchanged.
			results[0] = pageStart;
			results[1] = pageEnd;
			return results;
		} catch (Exception ex) {
			;
		}

		return results;
	}

	/**
	 * Counts columns and lines as layoutText does, without drawing, and returns the index of the
	 * text's last character or of the character that fills the last line. Any '[' plus the
	 * character after it is skipped as a tag, and ']' is skipped alone; effect ids are not read. A
	 * start at or past the end returns 0.
	 */
	private static int findPageBreak(String text, int startIndex, int charsPerLine, int maxLines) {
		int breakIndex = 0;

		int column = 0;
		int lineCount = 0;

		for(int i = startIndex; i < text.length(); ++i) {
			char c;
			if((c = text.charAt(i)) == 91) {
				++i;
				++i;
				c = text.charAt(i);
			} else if(c == 93) {
				++i;
				c = text.charAt(i);
			}

			++column;
			if(column >= charsPerLine) {
				column = 0;
				++lineCount;
			}

			if(i == text.length() - 1) {
				breakIndex = i;
				break;
			}

			if(lineCount >= maxLines) {
				breakIndex = i;
				break;
			}
		}

		return breakIndex;
	}
	
	
	/**
	 * Gain and lose types put fixed text entries 99 and 100 before the entity's name, and other
	 * types keep the previous headline; the body is always the entity description and the timer
	 * restarts at 50.
	 */
	public static void setContent(int type, StageEntity entity, int option) {
		pageType = type;
		messageTimer = 50;
		if(pageType == PAGETYPE_ITEM_GAIN) {
			messageLine1 = GameCanvas.textsA[99] + entity.name;
		} else if(pageType == PAGETYPE_ITEM_LOSE) {
			messageLine1 = GameCanvas.textsA[100] + entity.name;
		}

		bodyText = entity.description;
	}

	/**
	 * Draws the translucent panel, then the headline and the description centered on x 160 (anchor
	 * 17, HCENTER|TOP), the description placed below the headline's measured height.
	 */
	static void drawScroll(Graphics graphics) {
		graphics.setClip(0, 0, 320, 240);
		drawRoundedRect(0, 0, clipWidth, clipHeight, -872415232, graphics);
		int textHeight = drawWrappedText(messageLine1, graphics, 160, 10 + messageScrollY, clipWidth, 16777215, 4533803, 17, 0, 5, 320, 220);
		textHeight += drawWrappedText(bodyText, graphics, 160, textHeight + 10 + messageScrollY, clipWidth, 16777215, 4533803, 17, 0, 5, 320, 220);
		// Text taller than the panel scrolls up 4 px per frame and, once past its own height,
		// jumps back down: with 300 px of text the offset runs 0, -4, ..., -304 and then becomes
		// 300.
		if(textHeight > clipHeight - 5) {
            messageScrollY -= 4;
            if(messageScrollY < -textHeight) {
            	messageScrollY = textHeight;
            }
		}

		// Any key closes the panel, resets scroll and timer and switches back to
		// GameCanvas.previousState.
		if(GameCanvas.anyKeyPressed()) {
			messageScrollY = 0;
			messageTimer = 0;
			GameCanvas.setState(GameCanvas.previousState);
		}

	}
	
	/**
	 * Each character's position in a fixed glyph string is the frame drawn from spriteDefs[3],
	 * with a 13 px advance per character; a character missing from the string gives frame -1.
	 * Returns the count drawn, or 0 when y is above 240 or not above -20.
	 */
	private static int drawTextRow(String text, int x, int y, int width, int color, int anchor, Graphics graphics) {
		graphics.setClip(0, 0, 320, 240);
		int length = text.length();
		if(y > 240) {
			return 0;
		}

		if(y > -20) {
			int penX = x;
			int i;

			for(i = 0; i < length; ++i) {
				char c = text.charAt(i);
				int glyphSet = 0;
				int frame = 0;
				switch(glyphSet) {
				case 0:
					frame = "等级生命值攻击力防御力魔法闪避暴经验战斗总结状态装备道具宠约翰·亚当店买入卖出购数量成长度亲密火风水精灵主支线任务饱食场景斯物率成长增益型".indexOf(c);
					break;
				case 1:
					frame = 90 + "新的游戏继续旅程冒险模式联网任务设置帮助关于退出返回主菜单更多".indexOf(c);
				}

				GameCanvas.spriteDefs[3].drawFrame(0, frame, penX, y, false, false);
				int advance;
				switch(glyphSet) {
				case 0:
					advance = 13;
					break;
				case 1:
					advance = 19;
					break;
				default:
					advance = 13;
				}

				penX += advance;
			}

			return i;
		}

		return 0;
	}

	
	/**
	 * Pads value with leading zero glyphs up to digits places, at most three: 7 with digits 3
	 * draws 0, 0, 7, while 42 with digits 2 draws just 42. Always draws with glyph set 96 and
	 * anchor 20, and returns the summed width.
	 */
	private static int drawCounter(int value, int glyphBase, int x, int y, int anchor, Graphics graphics, int digits) {
		
		int width = 0;
		if(value < 10 && digits > 1) {
			width += drawNumber(0, 96, x + width, y, 20, graphics);
		}

		if(value < 100 && digits > 2) {
			width += drawNumber(0, 96, x + width, y, 20, graphics);
		}

		int total;
		return total = width + drawNumber(value, 96, x + width, y, 20, graphics);
	}
	
	/**
	 * Draws a non-negative integer with frames glyphBase+0..9 of spriteDefs[2]. It measures the
	 * digits first, places the right end so that RIGHT (8) ends the number at x, HCENTER (1)
	 * centers it on x and anything else starts it at x, then draws the digits leftward from the
	 * least significant.
	 */
	public static int drawNumber(int value, int glyphBase, int x, int y, int anchor, Graphics graphics) {
		
		
		int totalWidth = 0;
		int remaining = value;
		// -1 draws frame glyphBase + 10 at x on its own; both digit loops skip negative values, so
		// the width returned is 0.
		if(value == -1) {
			GameCanvas.spriteDefs[2].drawFrameOn(0, glyphBase + 10, x, y, false, false, graphics);
		}
		
		// Behaves as a do-while, so 0 still counts one digit. For 41 in set 0 the widths are 10
		// for the 1 and 17 for the 4, a total of 27.
		while(true) {
			if(remaining >= 0) {
				totalWidth += getDigitWidth(glyphBase, remaining % 10);
				if((remaining /= 10) != 0) {
					continue;
				}
			}

			remaining = value;
			int penX;
			if((anchor & 8) != 0) {
				penX = x;
			} else if((anchor & 1) != 0) {
				penX = x + totalWidth / 2;
			} else {
				penX = x + totalWidth;
			}

			int drawY = y;
			// With BOTTOM (32) the glyphs are raised by the set's height so that y is their bottom
			// edge; an unlisted set moves down 1 px instead.
			if((anchor & 32) != 0) {
				int offset;
				switch(glyphBase) {
				case 0:
					offset = 16;
					break;
				case 10:
					offset = 14;
					break;
				case 20:
					offset = 22;
					break;
				case 30:
					offset = 18;
					break;
				case 40:
					offset = 6;
					break;
				case 52:
					offset = 16;
					break;
				case 53:
					offset = 21;
					break;
				case 54:
					offset = 6;
					break;
				case 67:
					offset = 6;
					break;
				case 83:
					offset = 6;
					break;
				case 96:
					offset = 19;
					break;
				default:
					offset = -1;
				}

				drawY = y - offset;
			}

			// Left-anchored 41 in set 0 starts at x + 27, draws the 1 at x + 17 and the 4 at x.
			while(true) {
				if(remaining >= 0) {
					penX -= getDigitWidth(glyphBase, remaining % 10);
					GameCanvas.spriteDefs[2].drawFrameOn(0, glyphBase + remaining % 10, penX, drawY, false, false, graphics);
					if((remaining /= 10) != 0) {
						continue;
					}
				}

				return totalWidth;
			}
		}
	}
	
	/**
	 * Per-set advance in pixels, where most sets make the digit 1 narrower; set 96 is fixed at 14
	 * and any unlisted set returns -1.
	 */
	private static int getDigitWidth(int glyphBase, int digit) {
		switch(glyphBase) {
		case 0:
			if(digit == 1) {
				return 10;
			}

			return 17;
		case 10:
			if(digit == 1) {
				return 8;
			}

			return 13;
		case 20:
			if(digit == 1) {
				return 20;
			}

			return 24;
		case 30:
			if(digit == 1) {
				return 11;
			}

			return 14;
		case 40:
			if(digit == 1) {
				return 4;
			}

			return 8;
		case 53:
			if(digit == 1) {
				return 8;
			}

			return 39;
		case 54:
			if(digit == 1) {
				return 4;
			}

			return 8;
		case 67:
			if(digit == 1) {
				return 4;
			}

			return 8;
		case 83:
			if(digit == 1) {
				return 4;
			}

			return 8;
		case 96:
			return 14;
		default:
			return -1;
		}
	}
	
	public static void playMusic(int track) {
		// Track -1 picks track 1 when bit 0 of GameCanvas.gameFlags is set, otherwise track 0.
		if(track == -1) {
			if((GameCanvas.gameFlags & 1) != 0) {
				track = 1;
			} else {
				track = 0;
			}
		}
		if(!confirmSelected) {
			return;
		}
		try {
			// 400 is Player.STARTED, so a request for the track already playing does nothing.
			if(player != null && player.getState() == 400 && currentTrack == track) {
				return;
			}

			// The same track, if stopped, is resumed with start() rather than reloaded; a
			// different track stops and closes the old player first.
			if(player != null) {
				if(currentTrack == track) {
					try {
						if(confirmSelected) {
							player.start();
						} else {
							player = null;
							playMusic(-1);
						}
					} catch (Exception ex) {
						;
					}

					return;
				}

				player.stop();
				player.close();
			}

			InputStream stream = null;
			player = null;
			
			if(track >= 0) {
				// The new player is built from the track's resource as MIDI, then realized and
				// prefetched before starting.
				player = Manager.createPlayer(stream = "".getClass().getResourceAsStream(midiResources[track]), "audio/midi");
				player.realize();
			}

			player.realize();
			player.prefetch();
			// Track 3 plays once; every other track loops forever (-1).
			if(track == 3) {
				player.setLoopCount(1);
			} else {
				player.setLoopCount(-1);
			}

			player.start();
			// currentTrack changes only after start() succeeds; any failure is swallowed and
			// leaves the music silent.
			currentTrack = track;
			stream.close();
		} catch (Exception ex) {
			;
		}

	}

	/**
	 * Stops a started player without closing it, so a later playMusic for the same track resumes
	 * it.
	 */
	public static void stopMusic() {
		try {
			if(player != null && player.getState() == 400) {
				player.stop();
			}
		} catch (Exception ex) {
			;
		}

	}
		
	public static void drawSnow(Graphics graphics) {
		int i;
		if(needsReset) {
			for(i = 0; i < snowSpeed1.length; ++i) {
				snowSpeed1[i] = GameCanvas.randomRange(1, 3);
				snowSpeed2[i] = GameCanvas.randomRange(2, 4);
				snowSpeed3[i] = GameCanvas.randomRange(2, 4);
			}

			// MODE_BIG replaces the speeds just rolled with faster ranges.
			if(mode == 1) {
				for(i = 0; i < snowSpeed1.length; ++i) {
					snowSpeed1[i] = GameCanvas.randomRange(3, 5);
					snowSpeed2[i] = GameCanvas.randomRange(4, 8);
					snowSpeed3[i] = GameCanvas.randomRange(4, 8);
				}
			}

			// Flakes start spread over the 320 by 240 view around the current camera.
			for(i = 0; i < snowX1.length; ++i) {
				snowX1[i] = GameCanvas.randomRange(0, 320) + GameCanvas.cameraX;
				snowX3[i] = GameCanvas.randomRange(0, 320) + GameCanvas.cameraX;
				snowX2[i] = GameCanvas.randomRange(0, 320) + GameCanvas.cameraX;
			}

			for(i = 0; i < snowY1.length; ++i) {
				snowY1[i] = GameCanvas.randomRange(0, 240) + GameCanvas.cameraY;
				snowY3[i] = GameCanvas.randomRange(0, 240) + GameCanvas.cameraY;
				snowY2[i] = GameCanvas.randomRange(0, 240) + GameCanvas.cameraY;
			}

			needsReset = false;
		}

		// Each flake moves right and down by its speed. An axis that passes 50 px beyond the
		// view's right edge (370) or bottom edge (290) is re-rolled within -50..320 or -50..240 of
		// the camera, independently of the other axis.
		for(i = 0; i < snowSpeed1.length; ++i) {
			snowX1[i] = snowX1[i] + snowSpeed1[i] > 370 + GameCanvas.cameraX ? GameCanvas.randomRange(-50, 320) + GameCanvas.cameraX : snowX1[i] + snowSpeed1[i];
			snowY1[i] = snowY1[i] + snowSpeed1[i] > 290 + GameCanvas.cameraY ? GameCanvas.randomRange(-50, 240) + GameCanvas.cameraY : snowY1[i] + snowSpeed1[i];
			snowX2[i] = snowX2[i] + snowSpeed2[i] > 370 + GameCanvas.cameraX ? GameCanvas.randomRange(-50, 320) + GameCanvas.cameraX : snowX2[i] + snowSpeed2[i];
			snowY2[i] = snowY2[i] + snowSpeed2[i] > 290 + GameCanvas.cameraY ? GameCanvas.randomRange(-50, 240) + GameCanvas.cameraY : snowY2[i] + snowSpeed2[i];
			snowX3[i] = snowX3[i] + snowSpeed3[i] > 370 + GameCanvas.cameraX ? GameCanvas.randomRange(-50, 320) + GameCanvas.cameraX : snowX3[i] + snowSpeed3[i];
			snowY3[i] = snowY3[i] + snowSpeed3[i] > 290 + GameCanvas.cameraY ? GameCanvas.randomRange(-50, 240) + GameCanvas.cameraY : snowY3[i] + snowSpeed3[i];
		}

		// The first two layers draw frame 1 of spriteDefs[31] and the third draws frame 2, at
		// world position minus camera.
		for(i = 0; i < snowSpeed1.length; ++i) {
			GameCanvas.spriteDefs[31].drawFrame(0, 1, snowX1[i] - GameCanvas.cameraX, snowY1[i] - GameCanvas.cameraY, false, false);
			GameCanvas.spriteDefs[31].drawFrame(0, 1, snowX3[i] - GameCanvas.cameraX, snowY3[i] - GameCanvas.cameraY, false, false);
			GameCanvas.spriteDefs[31].drawFrame(0, 2, snowX2[i] - GameCanvas.cameraX, snowY2[i] - GameCanvas.cameraY, false, false);
		}

	}

	/**
	 * Re-rolls only the flake speeds, using the MODE_SMALL ranges, and leaves positions and
	 * needsReset unchanged.
	 */
	private static void resetSnow() {
		for(int i = 0; i < snowSpeed1.length; ++i) {
			snowSpeed1[i] = GameCanvas.randomRange(1, 3);
			snowSpeed2[i] = GameCanvas.randomRange(2, 4);
			snowSpeed3[i] = GameCanvas.randomRange(2, 4);
		}

	}
}
