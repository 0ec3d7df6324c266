/*
 * Draws the empty background cells of a tile grid, either as rounded squares or as staggered
 * hexagons, and hosts one TextView child for each occupied cell. Children are measured and placed
 * by hand, not in onLayout. setRules must be called before the view is measured, sized or drawn,
 * because those steps read the rules and the per-cell arrays. createTile, shiftTile and mergeTiles
 * keep the tileViews array in step with the children and start their animations through
 * AnimatorUtils. Views merged away are pooled by value for getTileView to reuse. calcTilePosition
 * is the single source of cell geometry for drawing, placement, invalidation and animation
 * targets.
 */
package com.pritador.twentyfortyeight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.game.Tile;
import com.pritador.twentyfortyeight.util.AnimatorUtils;
import com.pritador.twentyfortyeight.util.TraceCompat;

import java.util.ArrayList;
import java.util.List;

public class GridTileLayout extends ViewGroup {

    /**
     * Detached tile views keyed by the integer shown in their text. getTileView takes from the end
     * of a list, and recycleTile appends to it.
     */
    private final SparseArray<List<TextView>> recycledTiles = new SparseArray<>();

    /**
     * Scratch rectangle shared by every calcTilePosition caller. Each caller reads it right after
     * filling it, because any later call overwrites it.
     */
    private final RectF tileBounds = new RectF();
    /**
     * Fill paint for the background cells. It starts at emptyColor and takes each cell's colour
     * only once hasColors is set.
     */
    private final Paint paint = new Paint();
    private final Resources resources;
    private final LayoutInflater inflater;

    /* Animation timings */
    private final int animationDuration;
    private final int shiftDuration;
    /**
     * A quarter of shiftDuration, truncated by the int cast: a shiftDuration of 150 gives 37. It
     * is passed to animateMergeTile along with animationDuration.
     */
    private final int mergeDelay;

    private final float textSize;
    /**
     * Defaults to Integer.MAX_VALUE, so the Math.min clamps in onMeasure change nothing when the
     * attribute is absent.
     */
    private final int maxWidth;
    private final int maxHeight;
    private final int emptyColor;
    private final float cornerRadius;
    private final float tileSpacing;
    private int textColor;

    /**
     * Allocated lazily and used only by toString.
     */
    private int[] locationInWindow;

    /**
     * Indexed [row][column]. A null entry is an empty cell, and every non-null entry has been
     * added as a child.
     */
    private TextView[][] tileViews;
    /**
     * Resolved ARGB colours, not resource ids. Every cell starts at emptyColor. onDraw reads this
     * array only after setTileColor has set hasColors.
     */
    private int[][] tileColors;
    private int columnCount;
    private int rowCount;
    private float tileWidth;
    private float tileHeight;
    /**
     * EXACTLY specs built from the rounded tile size in onSizeChanged. measureAndLayoutChild
     * applies them to each child.
     */
    private int tileWidthSpec;
    private int tileHeightSpec;
    private boolean useAltColors;

    private Rules rules;
    /**
     * Set by the first setTileColor call and never cleared. clearTiles resets the colours instead,
     * so the cells then paint as emptyColor.
     */
    private boolean hasColors;
    /**
     * Created only for hexagonal rules. onSizeChanged and onDraw touch it only under the same
     * check.
     */
    private HexagonShape hexagonShape;

    public GridTileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless setWillNotDraw(false) is called. Turning clipping off
        // keeps children visible where they draw beyond their own bounds or the padding.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);

        resources = context.getResources();
        inflater = LayoutInflater.from(context);

        animationDuration = resources.getInteger(R.integer.animationDuration);
        shiftDuration = resources.getInteger(R.integer.shiftDuration);
        mergeDelay = (int) (0.25 * shiftDuration);

        // Each attribute falls back to a dimension or colour resource, or to a constant. The
        // TypedArray is recycled in the finally block even if a lookup throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GridTileLayout, 0,
                0);
        try {
            emptyColor = a.getColor(R.styleable.GridTileLayout_emptyCellColor, Color.TRANSPARENT);
            cornerRadius = a.getDimension(R.styleable.GridTileLayout_cornerRadius, resources
                    .getDimensionPixelSize(R.dimen.grid_corner_radius));
            tileSpacing = a.getDimension(R.styleable.GridTileLayout_tileSpacing, resources
                    .getDimensionPixelSize(R.dimen.grid_tile_spacing));
            // Stored as pixels and applied later with COMPLEX_UNIT_PX, so it is not scaled a
            // second time.
            textSize = a.getDimensionPixelSize(R.styleable.GridTileLayout_tileTextSize, resources
                    .getDimensionPixelSize(R.dimen.grid_text_size));
            maxWidth = a.getDimensionPixelSize(R.styleable.GridTileLayout_maxWidth,
                    Integer.MAX_VALUE);
            maxHeight = a.getDimensionPixelSize(R.styleable.GridTileLayout_maxHeight,
                    Integer.MAX_VALUE);
            textColor = a.getColor(R.styleable.GridTileLayout_tileTextColor, Color.WHITE);
        } finally {
            a.recycle();
        }

        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        paint.setColor(emptyColor);
    }

    /**
     * Allocates fresh rows by columns arrays, which discards any previous tile tracking. Every
     * cell's colour starts at emptyColor. The hexagon path object is created here, but it gets its
     * size later in onSizeChanged.
     */
    public void setRules(Rules rules, boolean useAltColors) {
        this.rules = rules;

        rowCount = rules.getRows();
        columnCount = rules.getColumns();
        tileViews = new TextView[rowCount][columnCount];

        this.useAltColors = useAltColors;
        tileColors = new int[rowCount][columnCount];
        for (int i = 0; i < tileColors.length; i++) {
            for (int j = 0; j < tileColors[i].length; j++) {
                tileColors[i][j] = emptyColor;
            }
        }

        if (rules.isHexagonal()) {
            hexagonShape = new HexagonShape();
        }
    }

    public void setTileColor(int row, int column, int value) {
        hasColors = true;
        // The tile value picks a colour resource, using the dark variant when useAltColors is set.
        // getColor then resolves it to an ARGB int. The whole view is invalidated, not just this
        // cell.
        int tileColor = useAltColors ? rules.getDarkTileColorRes(value) : rules.getTileColorRes(value);
        tileColors[row][column] = resources.getColor(tileColor);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        TraceCompat.beginSection(getClass(), "onMeasure");
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (rules.isHexagonal()) {
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                specHeight = heightForWidth(specWidth);
            } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                specWidth = widthForHeight(specHeight);
            }

            int width = Math.min(specWidth, maxWidth);
            int height = Math.min(specHeight, maxHeight);

            int widthForHeight = widthForHeight(height);
            int heightForWidth = heightForWidth(width);

            if (heightForWidth <= height) {
                setMeasuredDimension(width, heightForWidth);
            } else {
                setMeasuredDimension(widthForHeight, height);
            }
        } else {
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                specHeight = specWidth;
            } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                specWidth = specHeight;
            }
            int minSpecSize = Math.min(specWidth, specHeight);
            int minMaxSize = Math.min(maxWidth, maxHeight);
            int size = Math.min(minSpecSize, minMaxSize);
            setMeasuredDimension(size, size);
        }
        TraceCompat.endSection();
    }

    private int widthForHeight(float height) {
        // Both helpers accept only square hexagonal grids with an odd row count, and they throw
        // IllegalArgumentException otherwise.
        requireTrue(rules.isHexagonal() && rules.getRows() == rules.getColumns() && rules.getRows() % 2 == 1);
        // Rows overlap by a quarter of a tile, so n rows span 1 + (n-1)*0.75 tile heights. For 5
        // rows that is (5/2)*1.5+1 = 4. Tile spacing is ignored here.
        float tileHeight = height / ((rules.getRows() / 2) * 1.5f + 1);
        float tileWidth = hexWidth(tileHeight);
        return Math.round(tileWidth * rules.getColumns());
    }

    private int heightForWidth(float width) {
        requireTrue(rules.isHexagonal() && rules.getRows() == rules.getColumns() && rules.getRows() % 2 == 1);
        // Example: width 1000 over 5 columns gives tiles 200 wide and about 230.9 tall, and 230.9
        // * 4 rounds to 924.
        float tileWidth = width / rules.getColumns();
        float tileHeight = hexHeight(tileWidth);
        return Math.round(tileHeight * ((rules.getRows() / 2) * 1.5f + 1));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // No-op.
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        TraceCompat.beginSection(getClass(), "onSizeChanged");
        int specWidth = width - (getPaddingLeft() + getPaddingRight());
        int specHeight = height - (getPaddingTop() + getPaddingBottom());
        if (rules.isHexagonal()) {
            // The width, minus columns+1 spacings, is split evenly. With width 1000, spacing 10
            // and 5 columns, tiles are 188 wide and about 217.1 tall. The hexagon path is rebuilt
            // at that size.
            tileWidth = (specWidth - tileSpacing * (columnCount + 1)) / columnCount;
            tileHeight = hexHeight(tileWidth);
            hexagonShape.resize(tileWidth, tileHeight);
        } else {
            float minSpecSize = Math.min(specWidth, specHeight);
            // Square tiles use the smaller side. A 500-pixel side with 4 columns and spacing 10
            // gives (500-50)/4 = 112.5.
            tileWidth = tileHeight = (minSpecSize - tileSpacing * (columnCount + 1)) / columnCount;
        }

        // Math.round rounds halves up, so 112.5 becomes a measured size of 113.
        tileWidthSpec = MeasureSpec.makeMeasureSpec(Math.round(tileWidth), MeasureSpec.EXACTLY);
        tileHeightSpec = MeasureSpec.makeMeasureSpec(Math.round(tileHeight), MeasureSpec.EXACTLY);

        // Existing tiles are re-measured and moved, so they follow the new cell size.
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                View child = tileViews[i][j];
                if (child != null) {
                    measureAndLayoutChild(child, i, j);
                }
            }
        }
        TraceCompat.endSection();
    }

    /**
     * Relies on the child's current measured size, so the child must already have been measured
     * with the tile specs.
     */
    private void layoutChild(View child, int row, int column) {
        TraceCompat.beginSection(getClass(), "layoutChild");
        calcTilePosition(row, column, tileBounds);
        int left = Math.round(tileBounds.left);
        int top = Math.round(tileBounds.top);
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        TraceCompat.endSection();
    }

    private void measureAndLayoutChild(View child, int row, int column) {
        TraceCompat.beginSection(getClass(), "measureAndLayoutChild");
        child.measure(tileWidthSpec, tileHeightSpec);
        layoutChild(child, row, column);
        TraceCompat.endSection();
    }

    @Override
    public void draw(Canvas canvas) {
        TraceCompat.beginSection(ViewGroup.class, "draw");
        super.draw(canvas);
        TraceCompat.endSection();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Two trace sections are opened here and both are closed at the end, innermost first.
        TraceCompat.beginSection(ViewGroup.class, "onDraw");
        super.onDraw(canvas);
        TraceCompat.beginSection(getClass(), "onDraw");
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                if (rules.isHexagonal()) {
                    // Cells outside the hexagon outline are skipped. Rows 0 and 4 keep 3 cells and
                    // rows 1 and 3 keep 4, which matches the row offsets in calcTilePosition.
                    // Every other row draws all of its columns.
                    if (i == 0 && j > 2) continue;
                    if (i == 1 && j > 3) continue;
                    if (i == 3 && j > 3) continue;
                    if (i == 4 && j > 2) continue;
                }


                // Until setTileColor is first called, every cell paints with emptyColor, which the
                // constructor set.
                if (hasColors) {
                    paint.setColor(tileColors[i][j]);
                }
                calcTilePosition(i, j, tileBounds);
                if (rules.isHexagonal()) {
                    // The hexagon path is built from (0,0), so the canvas is moved to the cell's
                    // corner. Restoring the canvas undoes the move before the next cell.
                    int savedState = canvas.save();
                    canvas.translate(tileBounds.left, tileBounds.top);
                    hexagonShape.draw(canvas, paint);
                    canvas.restoreToCount(savedState);
                } else {
                    canvas.drawRoundRect(tileBounds, cornerRadius, cornerRadius, paint);
                }
            }
        }
        onPostDraw();
        TraceCompat.endSection();
        TraceCompat.endSection();
    }

    private void onPostDraw() {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every touch event is intercepted, so tile children never receive touches and the events
        // go to this view's own onTouchEvent.
        return true;
    }

    private void addTileView(View v) {
        TraceCompat.beginSection(getClass(), "addViewInLayout");
        // Appending at index -1 puts the newest tile on top. Passing true skips requestLayout,
        // since the child was already measured and placed by getTileView.
        addViewInLayout(v, /* index */-1, v.getLayoutParams(), true);
        TraceCompat.endSection();
    }

    @Override
    public void removeViewInLayout(View view) {
        TraceCompat.beginSection(getClass(), "removeViewInLayout");
        super.removeViewInLayout(view);
        TraceCompat.endSection();
    }

    /**
     * An occupied cell is logged and left unchanged. The trace section is closed before the early
     * return, so the sections stay balanced. The listener is used only when animate is true.
     */
    public void createTile(int value, final int row, int column, boolean animate,
                           Animator.AnimatorListener listener) {
        TraceCompat.beginSection(getClass(), "createTile");
        if (tileViews[row][column] != null) {
            Log.w("GridTileLayout",
                    String.format("Location (%d, %d) is not empty!", row, column));
            TraceCompat.endSection();
            return;
        }
        TextView tileView = getTileView(value, row, column);
        tileViews[row][column] = tileView;
        addTileView(tileView);
        calcTilePosition(row, column, tileBounds);
        invalidateRect(tileBounds);
        if (animate) {
            AnimatorUtils.animateNewTile(tileView, animationDuration, listener);
        }
        TraceCompat.endSection();
    }

    public void shiftTile(int fromRow, int fromColumn, int toRow, int toColumn) {
        TraceCompat.beginSection(getClass(), "shiftTile");
        // Unlike createTile, an occupied destination throws. The array entry moves before the
        // animation starts, so later calls already see the tile in its new cell.
        if (tileViews[toRow][toColumn] != null) {
            throw new IllegalStateException(
                    String.format("Location (%d, %d) is not empty!", toRow, toColumn));
        }

        TextView tileView = tileViews[fromRow][fromColumn];
        tileViews[fromRow][fromColumn] = null;
        tileViews[toRow][toColumn] = tileView;
        calcTilePosition(toRow, toColumn, tileBounds);
        AnimatorUtils.animateShiftTile(tileView, tileBounds.left, tileBounds.top, shiftDuration);
        TraceCompat.endSection();
    }

    /**
     * Each source tile's cell is cleared and any running animation on it is cancelled. A tile that
     * has stopped exactly at the destination is held without animating. Every other source tile
     * shifts to the destination and is removed and recycled when its shift ends; the first of
     * these to end also removes the held tile. A new view for the merged value then takes the
     * destination cell.
     */
    public void mergeTiles(List<Tile> mergeTiles, Tile tile) {
        TraceCompat.beginSection(getClass(), "mergeTiles");
        int row = tile.getRow();
        int column = tile.getColumn();
        int value = tile.getValue();
        calcTilePosition(row, column, tileBounds);
        float dstX = tileBounds.left;
        float dstY = tileBounds.top;
        // A one-element array lets the anonymous listeners read and clear the held tile. Only the
        // first tile found at the destination is held, and clearing it ensures it is removed only
        // once.
        final TextView[] firstShiftingTileHolder = new TextView[1];
        for (Tile mergeTile : mergeTiles) {
            final TextView tileView = tileViews[mergeTile.getRow()][mergeTile.getColumn()];
            tileViews[mergeTile.getRow()][mergeTile.getColumn()] = null;
            // Cancelling first means getX and getY below give the position where any earlier shift
            // stopped.
            tileView.animate().cancel();

            // Multiple tiles are shifting to the same location. Shift one and delete the other.
            if (firstShiftingTileHolder[0] == null && tileView.getX() == dstX
                    && tileView.getY() == dstY) {
                firstShiftingTileHolder[0] = tileView;
                // Don't animate the tile already at the destination; it is removed and recycled
                // once another merging tile has finished shifting.
            } else {
                AnimatorUtils.animateShiftMergeTile(tileView, dstX, dstY, shiftDuration, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (firstShiftingTileHolder[0] != null) {
                            removeViewInLayout(firstShiftingTileHolder[0]);
                            recycleTile(firstShiftingTileHolder[0]);
                            firstShiftingTileHolder[0] = null;
                        }

                        removeViewInLayout(tileView);
                        recycleTile(tileView);
                    }
                });
            }
        }
        // The destination entry may have been one of the sources cleared above, so it is simply
        // overwritten. The new view is added last, so it draws above the shifting tiles.
        TextView mergedTile = getTileView(value, row, column);
        tileViews[row][column] = mergedTile;
        addTileView(mergedTile);
        calcTilePosition(row, column, tileBounds);
        invalidateRect(tileBounds);
        AnimatorUtils.animateMergeTile(mergedTile, animationDuration, mergeDelay, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // tileBounds is recomputed because other calls may have overwritten the shared
                // rectangle before this animation ends.
                calcTilePosition(row, column, tileBounds);
                invalidateRect(tileBounds);
            }
        });
        TraceCompat.endSection();
    }

    public void clearTiles() {
        // Children are dropped without being recycled, so the pool keeps only the views it already
        // holds.
        removeAllViews();
        for (int row = 0; row < rowCount; row++) {
            for (int column = 0; column < columnCount; column++) {
                tileViews[row][column] = null;
                tileColors[row][column] = emptyColor;
            }
        }
    }

    // Hexagon logic
    private static float hexWidth(float height) {
        // A pointy-top regular hexagon is √3/2 times as wide as it is tall: a height of 200 gives
        // about 173.2. hexHeight is the inverse.
        return (float) (Math.sqrt(3) / 2 * height);
    }

    private static float hexHeight(float width) {
        return (float) (width * 2 / Math.sqrt(3));
    }

    private void calcTilePosition(int row, int column, RectF bounds) {
        TraceCompat.beginSection(getClass(), "calcTilePosition");
        // Left and top are floored and right and bottom are ceiled, so the bounds cover whole
        // pixels. With tileWidth 112.5, spacing 10 and no padding, column 2 spans 255 to 368.
        bounds.left = (float) Math.floor(column * tileWidth + (column + 1) * tileSpacing + getPaddingLeft());
        bounds.top = (float) Math.floor(row * tileHeight + (row + 1) * tileSpacing + getPaddingTop());
        bounds.right = (float) Math.ceil(bounds.left + tileWidth);
        bounds.bottom = (float) Math.ceil(bounds.top + tileHeight);

        if (rules.isHexagonal()) {
            // This local maxWidth is the full grid width and is unrelated to the field of the same
            // name.
            float maxWidth = columnCount * tileWidth + tileSpacing * (columnCount + 1);
            float rowOffset = 0;
            if (row == 0 || row == 4) {
                // Shorter rows are centred. With tileWidth 188, spacing 10 and 5 columns, the
                // width is 1000. Rows 0 and 4 shift right by (1000-564-40)/2 = 198, and rows 1 and
                // 3 by 99, which is half a tile plus half a spacing.
                rowOffset = (maxWidth - tileWidth * 3 - tileSpacing * 4) / 2;
            } else if (row == 1 || row == 3) {
                rowOffset = (maxWidth - tileWidth * 4 - tileSpacing * 5) / 2;
            }

            bounds.left += rowOffset;
            bounds.right += rowOffset;
            // Each row moves up a quarter tile per row index, giving a row pitch of 0.75 tiles
            // plus spacing, so the hexagons interlock.
            bounds.top -= row * .25 * tileHeight;
            bounds.bottom -= row * .25 * tileHeight;
        }

        TraceCompat.endSection();
    }

    private void invalidateRect(RectF bounds) {
        TraceCompat.beginSection(getClass(), "invalidateRectF");
        // The int casts truncate toward zero.
        invalidate((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
        TraceCompat.endSection();
    }

    private void recycleTile(TextView tileView) {
        // The pool key is parsed from the view's text, so the text must be the plain integer that
        // getTileView set. Any other text throws NumberFormatException.
        int value = Integer.parseInt(tileView.getText().toString());
        List<TextView> scrap = recycledTiles.get(value);
        if (scrap == null) {
            scrap = new ArrayList<>();
            recycledTiles.put(value, scrap);
        }
        // Each value keeps at most rules.getRecycledTileLimit(value) views, and any extra view is
        // not pooled.
        if (scrap.size() >= rules.getRecycledTileLimit(value)) {
            // Can't recycle anymore.
            return;
        }
        scrap.add(tileView);
    }

    /**
     * A pooled view already shows this value and colour, so only its translation is reset and it
     * is placed at the new cell with its earlier measured size. A new view is inflated with this
     * view as parent but not attached, which supplies the layout params that addTileView passes
     * on.
     */
    private TextView getTileView(int value, int row, int column) {
        TraceCompat.beginSection(getClass(), "getTileView");
        int backgroundColor = useAltColors ? rules.getDarkTileColorRes(value) : rules.getTileColorRes(value);
        List<TextView> scrap = recycledTiles.get(value);
        TextView tileView;
        if (scrap != null && !scrap.isEmpty()) {
            tileView = scrap.remove(scrap.size() - 1);
            tileView.setTranslationX(0);
            tileView.setTranslationY(0);
            layoutChild(tileView, row, column);
        } else {
            tileView = (TextView) inflater.inflate(R.layout.view_tile, this, false);
            tileView.setTextSize(/* units */TypedValue.COMPLEX_UNIT_PX, textSize);
            tileView.setTextColor(textColor);
            tileView.setText(Integer.toString(value));

            if (rules.isHexagonal()) {
                ShapeDrawable shapeDrawable = new ShapeDrawable(new HexagonShape());
                Paint paint = shapeDrawable.getPaint();
                paint.setColor(resources.getColor(backgroundColor));
                // Each hexagonal tile gets its own HexagonShape, which the ShapeDrawable resizes
                // to the view's bounds.
                tileView.setBackgroundDrawable(shapeDrawable);
            } else {
                // For square tiles, the tile layout's background must be a GradientDrawable, or
                // this cast throws.
                GradientDrawable background = (GradientDrawable) tileView.getBackground();
                background.setColor(resources.getColor(backgroundColor));
            }


            measureAndLayoutChild(tileView, row, column);
        }
        TraceCompat.endSection();
        return tileView;
    }

    @Override
    public String toString() {
        // Reuses one lazily allocated array. rules.getName() requires setRules to have been
        // called.
        if (locationInWindow == null) {
            locationInWindow = new int[2];
        }
        getLocationInWindow(locationInWindow);
        return String.format("%s{bounds=[%d,%d][%d,%d], "
                        + "location=[%d,%d], rules=%s}", getClass().getSimpleName(),
                getLeft(), getTop(), getRight(), getBottom(),
                locationInWindow[0], locationInWindow[1], rules.getName());
    }

    /**
     * Throws an IllegalArgumentException with no message.
     */
    private static void requireTrue(boolean b) {
        if (!b) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The path is rebuilt whenever Shape.resize is called. For a 188x217 box, its vertices run
     * from the top centre (94,0) clockwise through (188,54.25), (188,162.75) and (94,217) to
     * (0,162.75) and (0,54.25).
     */
    private static class HexagonShape extends Shape {
        private final Path path = new Path();

        @Override
        protected void onResize(float width, float height) {
            float halfWidth = width / 2;
            float halfHeight = height / 2;
            float quarterHeight = halfHeight / 2;
            // rewind clears the old outline while keeping its storage, so a resize replaces the
            // path instead of adding to it.
            path.rewind();
            path.moveTo(halfWidth, 0);
            path.rLineTo(+halfWidth, +quarterHeight);
            path.rLineTo(0, +halfHeight);
            path.rLineTo(-halfWidth, +quarterHeight);
            path.rLineTo(-halfWidth, -quarterHeight);
            path.rLineTo(0, -halfHeight);
            path.rLineTo(+halfWidth, -quarterHeight);
            path.close();
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            int saveState = canvas.save();
            // The path uses local coordinates, so any translation the caller applied decides where
            // the hexagon appears.
            canvas.drawPath(path, paint);
            canvas.restoreToCount(saveState);
        }
    }
}
