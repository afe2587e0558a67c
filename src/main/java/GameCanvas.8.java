import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
{
  private static SoundPlayer soundPlayer;
  
  private static int gameState = -1;
  
  public static int levelStatus = 0;
  
  public static int score = 0;
  
  private static int originX = 0;
  
  private static int[] bufferA = null;
  
  private static int[] fontHeights = null;
  
  private static int[] fontOffsets = null;
  
  private static int[] fontSpans = null;
  
  private static int bonusTally = 0;
  
  private static int cursorX3 = 0;
  
  private static int cursorY3 = 0;
  
  private static int bonusTimer = 0;
  
  private static int lastRow = -1;
  
  private static int lastMenu = -1;
  
  private static final byte[] charCodes = { 109, 114, 116, 122, 102, 103, 104, 118, 98, 110 };
  
  private static int[] unitX = null;
  
  private static int[] unitY = null;
  
  private static int bonusCount2 = 0;
  
  private static int difficulty = 0;
  
  private static int coinCount = 0;
  
  private static int[] splitPoints = null;
  
  private static int[] splitCounts = null;
  
  private static int[] edgeFlags = null;
  
  private static int[] edgeWeights = null;
  
  private static int[] barrierPoints = null;
  
  private static int barrierCount = 0;
  
  private static int bonusTimer2 = 0;
  
  private static int blockCount = 0;
  
  private static int[] packedPoints = null;
  
  private static int[] effectFlags = null;
  
  private static int[] objectOffset = null;
  
  private static int[] inputPoints = null;
  
  private static int trailLength = 0;
  
  private static int bestSegment = 0;
  
  private static Graphics activeGraphics = null;
  
  private static Image background = null;
  
  private static Image hudImage = null;
  
  private static Image digitImage = null;
  
  private static int progress = 0;
  
  private static int bossBoundaryLimit = 0;
  
  private static int percentTens = 0;
  
  private static int bonusLevel = 0;
  
  private static int indicatorA = 0;
  
  private static int bestScore = 0;
  
  private static int[] digitIndexes = null;
  
  private static int loadState = 0;
  
  private static int loadFlag = 0;
  
  private static int loadCount = 0;
  
  private static int blinkTimer = 0;
  
  private static String bodyText = null;
  
  private static byte[] saveData = null;
  
  private static final int[] scoreThresholds = { 100000, 250000, 500000, 1000000, 2000000, 5000000, 7500000, -1 };
  
  // Splits the boundary along the finished trail: the side holding unit 0
  // becomes the new boundary, the other side is revealed.
  private static void rebuildHull()
  {
    int spare1 = 0;int spare2 = 0;int spare3 = 0;int spare4 = 0;
    difficulty++;
    // Each side's buffer holds count entries, enough for the whole trail plus every boundary
    // point. Side 0 starts at 0 and side 1 starts at count.
    int count = barrierCount + trailLength;
    splitPoints = new int[2 * count];
    splitCounts = new int[2];
    System.arraycopy(inputPoints, 0, splitPoints, 0, trailLength);
    System.arraycopy(inputPoints, 0, splitPoints, count, trailLength);
    splitCounts[0] = (splitCounts[1] = trailLength);
    
    int firstX = inputPoints[0] >> 16 & 0xFFFF;int firstY = inputPoints[0] & 0xFFFF;
    int lastX = inputPoints[(trailLength - 1)] >> 16 & 0xFFFF;int lastY = inputPoints[(trailLength - 1)] & 0xFFFF;
    int unusedIndex = 0;
    
    // When the trail ends where it began, a single walk along the boundary closes the second side.
    // Its direction comes from whether the trail's last segment lines up with the next boundary
    // point.
    if ((firstX == lastX) && (firstY == lastY))
    {
      int prevX = inputPoints[(trailLength - 2)] >> 16 & 0xFFFF;int prevY = inputPoints[(trailLength - 2)] & 0xFFFF;
      int startPosition = (bestSegment + 1) % (barrierCount - 1);
      int nextX = barrierPoints[startPosition] >> 16 & 0xFFFF;int nextY = barrierPoints[startPosition] & 0xFFFF;
      int stepSize = (prevX == nextX) || (prevY == nextY) ? barrierCount - 2 : 1;
      for (int position = (bestSegment + stepSize) % (barrierCount - 1);; position = (position + stepSize) % (barrierCount - 1))
      {
        if (barrierPoints[position] == inputPoints[0]) {
          splitPoints[(count + splitCounts[1]++)] = inputPoints[0];
          break;
        }
        splitPoints[(count + splitCounts[1]++)] = barrierPoints[position];
      }
    }
    else
    {
      // Side 0 walks forwards from the segment after bestSegment and side 1 walks backwards from
      // it. Each stops at the boundary segment that contains the trail's start point.
      for (int side = 0; side < 2; side++) {
        int startPosition;
        int stepSize;
        if (side == 0)
        {
          startPosition = (bestSegment + 1) % (barrierCount - 1);
          stepSize = 1;
        }
        else
        {
          startPosition = bestSegment;
          stepSize = barrierCount - 2;
        }
        for (;;)
        {
          // Skips a boundary point equal to the side's current last point, so no zero-length
          // segment is added.
          if (barrierPoints[startPosition] == splitPoints[(side * count + splitCounts[side] - 1)])
          {
            startPosition = (startPosition + stepSize) % (barrierCount - 1);
          }
          else {
            int px = splitPoints[(side * count + splitCounts[side] - 1)] >> 16 & 0xFFFF;int py = splitPoints[(side * count + splitCounts[side] - 1)] & 0xFFFF;
            int qx = barrierPoints[startPosition] >> 16 & 0xFFFF;int qy = barrierPoints[startPosition] & 0xFFFF;
            // A product that is at most zero on both axes means firstX lies between px and qx and
            // firstY lies between py and qy. Segments are axis-aligned, so this means the trail
            // start lies on this segment.
            if (((px - firstX) * (qx - firstX) <= 0) && ((py - firstY) * (qy - firstY) <= 0))
            {
              splitPoints[(side * count + splitCounts[side]++)] = inputPoints[0];
              break;
            }
            splitPoints[(side * count + splitCounts[side]++)] = barrierPoints[startPosition];
            startPosition = (startPosition + stepSize) % (barrierCount - 1);
          }
        }
      }
    }
    int spare5 = 0;int spare6 = 0;int spare7 = 0;
    int regionStart;
    int regionCount;
    int altStart;
    int altCount;
    // If unit 0 is inside side 0, side 1 is revealed and side 0 becomes the boundary, and the
    // reverse otherwise.
    if (isInside(unitX[0], unitY[0], splitPoints, 0, splitCounts[0]))
    {
      regionStart = count;regionCount = splitCounts[1];altStart = 0;altCount = splitCounts[0];
    }
    else
    {
      regionStart = 0;regionCount = splitCounts[0];altStart = count;altCount = splitCounts[1];
    }
    decomposeScanlines(splitPoints, regionStart, regionCount);
    // Each unit caught outside the kept side gets a doubling weight: 1000, 2000, 4000 and so on.
    int weight = 1000;
    for (int edge = 0; edge < edgeFlags.length; edge++) {
      int edgeKind = edgeFlags[edge] >> 8 & 0xF;
      if (((edgeFlags[edge] & 1) != 0) && (edgeKind == 0) && 
        (!isInside(unitX[(1 + edge)], unitY[(1 + edge)], splitPoints, altStart, altCount)))
      {
        edgeWeights[edge] = weight;
        setUnitState(edge, 1);
        weight *= 2;
      }
    }
    if (blockCount > 0) {
      for (int effect = 0; effect < effectFlags.length; effect++) {
        int action;
        if ((effectFlags[effect] & 1) > 0)
        {
          int kind = effectFlags[effect] >> 8 & 0xF;
          int bx = packedPoints[effect] >> 16 & 0xFFFF;int by = packedPoints[effect] & 0xFFFF;
          int dx = bx - objectOffset[0];int dy = by - objectOffset[1];
          if (kind < 3) {
            if (findTouchedSegment(dx, dy, objectOffset[2], objectOffset[3], inputPoints, 0, trailLength, 3) < 0) {
              if (!isInside(bx, by, splitPoints, regionStart, regionCount)) continue;
              action = 4;
            }
            else
            {
              if (kind != 0) continue;
              effectFlags[effect] |= 2;action = 1;
            }
            updateUnitAction(effect, action);
          }
        }
      }
    }
    // The kept side replaces the boundary only after every test above has used the old data.
    System.arraycopy(splitPoints, altStart, barrierPoints, 0, altCount);
    barrierCount = altCount;
    // Trail cells are added to progress. Subtracting 2 leaves out the start and end cells, which
    // already lie on the boundary.
    addProgress(polylineLength(inputPoints, trailLength) - 2);
    bonusTimer2 = 6;splitPoints = null;
    playSound(lastMenu);
    pause(50);
  }
  
  // Points are packed as x in the high 16 bits and y in the low 16 bits.
  private static int polylineLength(int[] points, int count)
  {
    int total = 0;
    for (int k = 0; k < count - 1; k++)
    {
      int x1 = points[k] >> 16 & 0xFFFF;int y1 = points[k] & 0xFFFF;
      int x2 = points[(k + 1)] >> 16 & 0xFFFF;int y2 = points[(k + 1)] & 0xFFFF;
      int segA;
      int segStart;
      int segEnd;
      if (x1 == x2)
      {
        segA = total;segStart = y1;segEnd = y2;
      }
      else
      {
        segA = total;segStart = x1;segEnd = x2;
      }
      total = segA + (Math.abs(segStart - segEnd) + 1);
    }
    int result;
    return result = total - (count - 2);
  }
  
  // Even-odd test against the vertical edges lying at or right of the point.
  private static boolean isInside(int px, int py, int[] points, int start, int count)
  {
    int crossings = 0;
    int[] pts = points;
    int y1 = 0; int ux1 = 0; int y2 = 0; int ux2 = 0;
    for (int j = start; j < start + count - 1; j++)
    {
      int y = pts[j] >> 16 & 0xFFFF;
      if (y == (pts[(j + 1)] >> 16 & 0xFFFF))
        if (px <= y)
        {
          int edgeStartY = pts[j] & 0xFFFF;int edgeEndY = pts[(j + 1)] & 0xFFFF;
          int low; int high; if (edgeStartY < edgeEndY) { low = edgeStartY;high = edgeEndY;
          } else {
            low = edgeEndY;high = edgeStartY;
          }
          // The edge covers rows low to high - 1, half-open. A ray through a shared vertex
          // therefore counts only one of the two edges meeting there.
          if ((low - py) * (
            high - 1 - py) <= 0) {
            crossings++;
          }
        }
    }
    if ((crossings & 0x1) > 0) return true;
    return false;
  }
  
  private static void drawOutline(int[] points, int start, int count)
  {
    int unused1 = 0; int unused2 = 0; int unused3 = 0; int unused4 = 0;
    int clipX = activeGraphics.getClipX();int clipY = activeGraphics.getClipY();
    int clipRight = clipX + activeGraphics.getClipWidth();
    int clipBottom = clipY + activeGraphics.getClipHeight();
    int end = start + count;
    activeGraphics.setColor(0);
    // The first pass draws black offset by one pixel and the second draws gray on the line itself,
    // which gives a shadowed outline.
    for (int pass = 0; pass < 2; pass++)
    {
      if (pass == 1) { activeGraphics.setColor(8421504);
      }
      int offset = 2 - pass - 1;
      for (int seg = start; seg < end - 1; seg++)
      {
        int x1 = points[seg] >> 16 & 0xFFFF;int y1 = points[seg] & 0xFFFF;
        int x2 = points[(seg + 1)] >> 16 & 0xFFFF;
        int y2 = points[(seg + 1)] & 0xFFFF;
        if (x1 == x2) {
          // Segments outside the clip are skipped, allowing a 2-pixel margin for the line width
          // and the shadow offset.
          if ((x1 + 2 < clipX) || (x1 > clipRight)) continue;
        }
        else if ((y1 + 2 < clipY) || (y1 > clipBottom)) { continue;
        }
        activeGraphics.drawLine(x1 + offset, y1 + offset, 
          x2 + offset, y2 + offset);
      }
    }
  }
  
  private static void addScore(int delta)
  {
    // The score is capped at 9999999, which is the most the seven digit slots of drawNumber can
    // show.
    indicatorA = Math.min(indicatorA + delta, 9999999);
    bestScore = indicatorA > bestScore ? indicatorA : bestScore;
    int newLevels = levelForScore(indicatorA);
    // coinCount indexes the next unreached threshold, so each threshold is counted only once.
    coinCount += newLevels;
    int gained;
    // bonusCount2 never goes above 9. Levels beyond that still raise coinCount.
    if ((gained = Math.
      min(9 - bonusCount2, newLevels)) > 0) {
      bonusCount2 = Math.
        min(9, bonusCount2 + gained);
      if (gameState == 1) playSound(lastRow);
    }
  }
  
  // Number of further thresholds reached by the given score; the table ends with -1.
  private static int levelForScore(int s)
  {
    int unusedA = 0;int count = 0;int unusedB = 0;
    for (;;)
    {
      int index = coinCount + count;
      int threshold;
      if (((threshold = scoreThresholds[index]) < 0) || (s < threshold))
      {
        return count;
      }
      count++;
    }
  }
  
  private static void addProgress(int units)
  {
    int oldTens = percentTens;int oldOnes = bonusLevel;
    // Progress is capped at bossBoundaryLimit - 1, so the per-mille ratio stays below 1000 and
    // percentTens stays at 99 or less.
    progress = Math.min(bossBoundaryLimit - 1, progress + units);
    // With progress 500 and a limit of 2000, ratio is 250, which gives percentTens 25 and
    // bonusLevel 0.
    int ratio = progress * 1000 / bossBoundaryLimit;
    bonusLevel = Math.min(9, ratio % 10);
    percentTens = Math.
      min(99, ratio / 10);
    int delta;
    // Awards 10 points for each tenth of a percent gained. Going from 25.0 to 26.3 gives 10 * (10
    // * 1 + 3) = 130.
    addScore(delta = 10 * (10 * (
      percentTens - oldTens) + bonusLevel - oldOnes));
  }
  
  // Breaks the region into horizontal spans row by row, then redraws the
  // background in rectangles merged from those spans.
  private static void decomposeScanlines(int[] points, int start, int count)
  {
    int[] tmp = new int[count];
    int eventCount = 0;
    int unused1 = 0; int unused2 = 0; int unused3 = 0; int unused4 = 0;
    for (int j = start; j < start + count - 1; j++)
    {
      int x1 = points[j] >> 16 & 0xFFFF;int y1 = points[j] & 0xFFFF;
      int x2 = points[(j + 1)] >> 16 & 0xFFFF;
      int y2 = points[(j + 1)] & 0xFFFF;
      if (x1 == x2) {
        // Each vertical edge is packed as x << 22 | topY << 12 | index. Coordinates and the point
        // index must fit in 10 bits, so they must be below 1024.
        if (y1 < y2) tmp[(eventCount++)] = (x1 << 22 | y1 << 12 | j);
        else
          tmp[(eventCount++)] = (x2 << 22 | y2 << 12 | j);
      }
    }
    DrawUtil.sortByField(tmp, 0, eventCount - 1, 1023, 12, 1);
    int unused5 = 0; int unused6 = 0;
    for (int k = 0; k < eventCount; k++)
    {
      int index = tmp[k] & 0x3FF;
      // The point index is swapped for the edge's length, so the low 10 bits now give the last row
      // the edge covers.
      tmp[k] &= -1024;
      int span = 
        Math.abs((points[index] & 0xFFFF) - (
        points[(index + 1)] & 0xFFFF));
      tmp[k] |= span;
    }
    int[] active = new int[eventCount];
    int[] ordered = new int[1880];
    int orderedCount = 0;
    int extraSpan = 0;
    // Rows run from 0 to 188. ordered holds 1880 spans, which allows 10 per row.
    for (int row = 0; row < 189; row++)
    {
      int activeCount = 0;
      for (int e = 0; e < eventCount; e++)
      {
        int startRow;
        int endRow;
        if (((startRow = tmp[e] >> 12 & 0x3FF) <= row) && 
          ((endRow = startRow + (tmp[e] &
          1023)) >= row)) {
          active[(activeCount++)] = tmp[e];
        }
      }
      if (activeCount > 0) { DrawUtil.sortByField(active, 0, activeCount - 1, 1023, 22, 1);
      }
      int parity = 0;
      int pending = 0;
      for (int k = 0; k < activeCount - 1; k++)
      {
        int startA;
        int endA = (startA = active[k] >> 12 & 0x3FF) + (active[k] & 0x3FF);
        
        int startB;
        int endB = (startB = 
          active[(k + 1)] >> 12 & 0x3FF) + 
          (active[(k + 1)] &
          1023);
        // Where two neighbouring edges meet at this row, one turning into the other, the corner
        // row gets one span. pending then skips the pair that starts on the right-hand edge.
        if ((pending == 0) && (((startA == row) && (endB == row)) || ((startB == row) && 
          (endA == row))))
        {
          int leftX = active[k] >> 22 & 0x3FF;
          int rightX = active[(k + 1)] >> 22 & 0x3FF;
          ordered[(orderedCount++)] = 
            (leftX << 22 | row << 12 | 
            rightX - leftX + 1);
          pending = 1;
        }
        else { if ((pending == 0) && (
            ((startA == row) && (startB == row)) || (
            (endA == row) && (endB == row))))
          {
            parity = parity == 0 ? 1 : 0;
            int leftX = active[k] >> 22 & 0x3FF;
            int rightX = active[(k + 1)] >> 22 & 0x3FF;
            ordered[(orderedCount++)] = 
              (leftX << 22 | row << 12 | 
              rightX - leftX + 1);
            pending = 1;
            continue; }
          pending = 0;
          parity = parity == 0 ? 1 : 0;
          if (parity != 0)
          {
            int leftX = active[k] >> 22 & 0x3FF;
            int rightX = active[(k + 1)] >> 22 & 0x3FF;
            ordered[(orderedCount++)] = 
              (leftX << 22 | row << 12 | 
              rightX - leftX + 1);
            // Only spans between ordinary crossings add to progress. The 2 edge cells are
            // excluded, since they belong to the outline.
            extraSpan += rightX - leftX - 1;
          } } }
    }
    addProgress(extraSpan);int m = 0;
    // Spans are grouped by left x, then by width, then by runs of consecutive rows. Each run
    // becomes one clip rectangle for a single background redraw.
    DrawUtil.sortByField(ordered, 0, orderedCount - 1, 1023, 22, 1);
    int sortStart = 0; 
    while (sortStart < orderedCount)
    {
      int groupStart = sortStart;
      int groupLen = 0;
      int groupKey = ordered[groupStart] >> 22 & 0x3FF;
      byte flag1 = 0;
      for (int probe = 0; probe < orderedCount - groupStart; probe++)
      {
        int keyNext;
        if ((keyNext = ordered[(groupStart + groupLen)] >> 22 & 0x3FF) == groupKey)
        {
          groupLen++;
          if (groupStart + groupLen == orderedCount) flag1 = (byte)(flag1 | 0x1);

        }
        else
        {
          flag1 = (byte)(flag1 | 0x1);
        }
        if ((flag1 & 0x1) != 0)
        {
          DrawUtil.sortByField(ordered, groupStart, groupStart + groupLen - 1, 
            1023, 0, 1);
          int innerPos = 0; 
          while (innerPos < groupLen)
          {
            int innerLen = 0;
            int innerKey = ordered[(groupStart + innerPos)] & 0x3FF;
            byte flag2 = 0;
            for (int innerProbe = 0; innerProbe < groupLen - innerPos; innerProbe++)
            {
              int keyNext2;
              if ((keyNext2 = ordered[(groupStart + innerPos + innerLen)] & 0x3FF) == innerKey)
              {
                innerLen++;
                if (innerPos + innerLen == groupLen) flag2 = (byte)(flag2 | 0x1);

              }
              else
              {
                flag2 = (byte)(flag2 | 0x1);
              }
              if ((flag2 & 0x1) != 0)
              {
                DrawUtil.sortByField(ordered, groupStart + innerPos, groupStart + 
                  innerPos + innerLen - 1, 1023, 12, 1);
                int spanPos = 0; 
                while (spanPos < innerLen)
                {
                  int spanLen = 0;
                  int rowStart = ordered[(groupStart + innerPos + spanPos)] >> 12 & 0x3FF;
                  byte flag3 = 0;
                  for (int spanProbe = 0; spanProbe < innerLen - spanPos; spanProbe++)
                  {
                    int rowNext;
                    if ((rowNext = ordered[(groupStart + innerPos + spanPos + spanLen)] >> 12 & 0x3FF) == rowStart + spanLen)
                    {
                      spanLen++;
                      if (spanPos + spanLen == innerLen) flag3 = (byte)(flag3 | 0x1);

                    }
                    else
                    {
                      flag3 = (byte)(flag3 | 0x1);
                    }
                    if ((flag3 & 0x1) != 0)
                    {
                      activeGraphics.setClip(groupKey, rowStart, innerKey, spanLen);
                      DrawUtil.drawImage(activeGraphics, background, 0, 0, 0);
                      // The outline is redrawn under the same clip, so the redrawn background does
                      // not cover it.
                      drawOutline(points, start, count);
                      break;
                    }
                  }
                  spanPos += spanLen;
                }
                break;
              }
            }
            innerPos += innerLen;
          }
          break;
        }
      }
      sortStart = groupStart + groupLen;
    }
    pause(50);
  }
  
  private static void drawNumber(Graphics graphics, int value, int x, int y, 
    int index, boolean centered, int minWidth)
  {
    // Each font index owns 10 entries, one per digit, in fontOffsets, bufferA, fontHeights and
    // fontSpans.
    int valueCopy = value;int xOffset = 0;int tableBase = index * 10;
    int unusedParam = 0;int padding = 0;
    if (digitIndexes == null) digitIndexes = new int[7];
    for (int k = 0; k < 7; k++) digitIndexes[k] = -1;
    int spare = 0;int heightOffset = fontHeights[index];
    int spare2 = 0;int spanHeight = fontSpans[index];
    
    int clipX = graphics.getClipX();int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    
    int digitCount = 0;
    int totalWidth = 0;
    int fullHeight = spanHeight;
    int spare3 = 0;int remaining = valueCopy;int started = 0;
    
    // Leading zeros are skipped and at most 7 digits are drawn. Zero is handled separately so that
    // one "0" glyph still appears.
    if (valueCopy != 0)
    {
      for (int place = 1000000; place > 0; place /= 10)
      {
        int digit = remaining / place;
        if (started == 0) {
          if (digit != 0)
          {
            started = 1;
            totalWidth += fontOffsets[(tableBase + digit)];
            digitIndexes[(digitCount++)] = digit;
            remaining -= digit * place;
          }
        }
        else {
          totalWidth += fontOffsets[(tableBase + digit)];
          digitIndexes[(digitCount++)] = digit;
          remaining -= digit * place;
        }
      }
    }
    else {
      digitIndexes[0] = 0;
      totalWidth = fontOffsets[tableBase];
    }
    
    // When minWidth is wider than the digits, the number is pushed right by the difference.
    if (totalWidth < minWidth) { padding = minWidth - totalWidth;
    }
    int halfWidth;
    int halfHeight;
    if (centered)
    {
      halfWidth = totalWidth / 2;halfHeight = fullHeight / 2;
    }
    else { halfWidth = 0;halfHeight = 0; }
    int baseY = halfHeight;
    
    for (int slot = 0; slot < digitIndexes.length; slot++)
    {
      int digit;
      if ((digit = digitIndexes[slot]) >= 0)
      {
        int leftBearing = bufferA[(tableBase + digit)];
        int glyphWidth = fontOffsets[(tableBase + digit)];
        graphics.setClip(x - halfWidth + xOffset + padding, 
          y - baseY, glyphWidth, spanHeight);
        // The glyph is cut from the digit strip by shifting the image left by its bearing and
        // clipping it to the glyph's width.
        DrawUtil.drawImage(graphics, digitImage, 
          x - halfWidth + xOffset + padding - leftBearing, 
          y - baseY - heightOffset, 0);
        xOffset += glyphWidth;
      }
    }
    // The caller's clip is restored, because every glyph changed it.
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public static int processCode(int code)
  {
    // The first save byte, divided by 10, gives the highest selectable entry.
    int limit = (saveData[0] & 0xFF) / 10;
    if (code == 60)
    {
      // Code 60 resets the selection to the highest allowed entry, but never above 15.
      loadFlag = Math.min(15, limit);loadCount = 0;blinkTimer = 0;
    }
    else if (code == 1)
    {
      loadState = 0;
    }
    return code;
  }
  
  public static int handleAction(int action)
  {
    if (KeyMap.isUpKey(action))
    {
      // Up and down both toggle loadCount between 0 and 1, since there are only two rows.
      loadCount = ((loadCount + 1) % 2);
    }
    else if (KeyMap.isDownKey(action))
    {
      loadCount = ((loadCount + 1) % 2);
    }
    else if (KeyMap.isLeftKey(action))
    {
      // Left and right wrap the selection within 0 to 15, and only while the first row is active.
      if (loadCount == 0) loadFlag = ((loadFlag + 15) % 16);
      blinkTimer = 0;
    }
    else if (KeyMap.isRightKey(action))
    {
      if (loadCount == 0) loadFlag = ((loadFlag + 1) % 16);
      blinkTimer = 0;
    }
    else
    {
      if (KeyMap.isFireKey(action))
      {
        if (saveData[1] == 1)
        {
          saveData[1] = 0;
          hasSaveData();
        }
        // Fire returns 1 on the second row. On the first row it returns 2 when the selection is
        // within the unlocked limit. Otherwise it falls through to -1.
        if (loadCount == 1) return 1;
        int limit = (saveData[0] & 0xFF) / 10;
        if (loadFlag <= limit)
        {
          loadState = loadFlag;
          return 2;
        }
      }
    }
    return -1;
  }
}
