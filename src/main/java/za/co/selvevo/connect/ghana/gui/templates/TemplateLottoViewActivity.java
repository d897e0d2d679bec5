/*
 * Builds a lotto entry screen from a template. onCreate reads minboards and maxboards from the
 * lottocontrol element and creates up to maxBoards boards from lottoboard elements whose key
 * matches, then makes drawer views only for the boards that must show at start. The boards list
 * and the drawers map are shared state: a board with no map entry has no view yet, and its drawer
 * is made later when the add button needs it or when saved state marks it selected or expanded.
 * onClick, the board callback and onResume each count the visible drawers against maxBoards to
 * enable or disable the add button and the right taskbar action, and getForms turns each visible
 * drawer into a Form. onCreate must run first, since it creates the refresher that onResume starts
 * and onPause and onDestroy stop; the static helpers draw numbered lotto balls for the board
 * widgets.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.util.ListPositionState;
import za.co.selvevo.connect.ghana.gui.widget.lotto.LottoBoard;
import za.co.selvevo.connect.ghana.gui.widget.lotto.LottoDrawer;
import za.co.selvevo.connect.ghana.gui.widget.lotto.LottoRefresher;
import za.co.selvevo.connect.ghana.gui.widget.lotto.LottoScrollView;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.WebViewUtils;

public class TemplateLottoViewActivity extends ZoneActivity
{
    private static final String          TAG            = TemplateLottoViewActivity.class.getSimpleName();

    /**
     * Static and public, so it holds the resources of the last instance whose onCreate created a
     * drawer that shows at start.
     */
    public static Resources              resources;
    
    /**
     * Created in onCreate before the template check so the lifecycle methods can always use it,
     * and handed to every board through LottoBoard.create.
     */
    private LottoRefresher               refresher;
    /**
     * The single callback instance shared by every board created in onCreate.
     */
    private LottoCallback                callback       = new LottoCallback();

    /** Current vertical scroll position of list portion. */
    private ListPositionState            scrollPosition = new ListPositionState();

    /**
     * LottoBoard objects in creation order; the add button reveals hidden boards in this order.
     */
    List                                 boards         = new ArrayList();
    /**
     * Maps a LottoBoard to its LottoDrawer; entries are added only by createDrawer, so a missing
     * entry means the board has no view yet.
     */
    Map                                  drawers        = new HashMap();

    /**
     * Taken from the minboards attribute and used only in onCreate to pick which boards show at
     * start.
     */
    private int                          minBoards      = 0;
                                         
    /**
     * Caps both the number of boards created and the visible drawers allowed; it stays 0 without a
     * template, so every count < maxBoards test is false and the add button stays disabled.
     */
    int                                  maxBoards      = 0;                                         

    private WebView                      instructionView;

    Button                               addButton;

    @Override
    protected final int getLayoutId()
    {
        return R.layout.zone_template_lotto_view;
    }

    @Override
    protected final boolean hasDrawer()
    {
        return true;
    }

    @Override
    protected final boolean hasMenu()
    {
        return false;
    }

    @Override
    protected final ZoneActivity getRootActivity()
    {
        return this;
    }

    @Override
    protected final Form[] getForms()
    {
        List forms = new ArrayList();

        for (Iterator iterator = boards.iterator(); iterator.hasNext();)
        {
            LottoBoard board = (LottoBoard)iterator.next();
            LottoDrawer drawer = (LottoDrawer)drawers.get(board);

            if (drawer != null)
            {
                if (drawer.getVisibility() == View.VISIBLE)
                {
                    Form form = new Form((String)drawer.getTag(R.string.KEY), (String)drawer.getTag(R.string.VALUE));

                    forms.add(form);
                }
            }
        }

        return (Form[])forms.toArray(new Form[0]);
    }

    /**
     * Only a forced change (a board closed) recounts the visible drawers. The add button and the
     * action, which the board's editing disabled, stay enabled while that count is below maxBoards.
     */
    private class LottoCallback implements LottoBoard.Callback
    {
        /**
         * Calls with force false change nothing here, so the enabled state stays as onClick or
         * onResume last set it.
         */
        @Override
        public void onChanged(boolean force)
        {
            if (force)
            {
                int count = 0;

                for (Iterator iterator = boards.iterator(); iterator.hasNext();)
                {
                    LottoBoard board = (LottoBoard)iterator.next();
                    LottoDrawer drawer = (LottoDrawer)drawers.get(board);

                    if (drawer != null)
                    {
                        if (drawer.getVisibility() == View.VISIBLE)
                        {
                            count++;
                        }
                    }
                }

                // For example, with maxBoards 3 and two visible drawers both controls are enabled;
                // with three visible they are disabled.
                addButton.setEnabled(count < maxBoards);
                setTaskbarRightEnabled(count < maxBoards);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.add)
        {
            boolean added = false;

            for (Iterator iterator = boards.iterator(); iterator.hasNext();)
            {
                LottoBoard board = (LottoBoard)iterator.next();
                LottoDrawer drawer = (LottoDrawer)drawers.get(board);

                // A board with no drawer gets one created hidden, so the GONE check just below
                // reveals it in the same pass.
                if (drawer == null)
                {
                    Resources resources = getResources();
                    LayoutInflater inflater = getLayoutInflater();
                    TableLayout boardContainer = (TableLayout)findViewById(R.id.form);
                    // 12dp in pixels, rounded by adding 0.5 before truncating; at a density of 2.0
                    // this gives 24.
                    int padding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics()) + 0.5);

                    drawer = createDrawer(board, boardContainer, inflater, padding, false);
                }

                if (drawer != null)
                {
                    if (drawer.getVisibility() == View.GONE)
                    {
                        drawer.setVisibility(View.VISIBLE);

                        // Passes true as the expand flag, the same parameter onResume computes for
                        // each drawer.
                        board.updateDrawer(drawer, true);
                        added = true;

                        // Stopping here keeps each click to a single new board.
                        break;
                    }
                }
            }

            int count = 0;

            for (Iterator iterator = boards.iterator(); iterator.hasNext();)
            {
                LottoBoard board = (LottoBoard)iterator.next();
                LottoDrawer drawer = (LottoDrawer)drawers.get(board);

                if (drawer != null)
                {
                    if (drawer.getVisibility() == View.VISIBLE)
                    {
                        count++;
                    }
                }
            }

            // After a successful add both controls are disabled whatever the count; only when no
            // hidden board was found does the count decide. They come back through a forced
            // callback or onResume.
            addButton.setEnabled(!added && count < maxBoards);
            setTaskbarRightEnabled(!added && count < maxBoards);
        }
        else
        {
            // Default handling only applies when no board reports itself finished.
            boolean retry = false;

            for (Iterator iterator = boards.iterator(); iterator.hasNext();)
            {
                LottoBoard board = (LottoBoard)iterator.next();

                if (board.isFinished())
                {
                    retry = true;
                    
                    break;
                }
            }

            if (!retry)
            {
                super.onClick(view);
            }
        }
    }

    /**
     * The lint suppression covers String.format below, which formats with the default locale.
     */
    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The refresher and the add button are there with or without a template, as the lifecycle
        // methods use them. Everything after this, including the board lists, happens only when a
        // template is present.
        refresher = new LottoRefresher(this);
        addButton = (Button)findViewById(R.id.add);
        if (template != null)
        {
            // Retrieve the saved list position for this zone.
            scrollPosition = ((FNBZone)getApplication()).getTemplateHandler().getListPosition(template.id);

            instructionView = (WebView)findViewById(R.id.instruction);
            instructionView.setBackgroundColor(Color.TRANSPARENT);
            instructionView.getSettings().setSupportZoom(false);
            instructionView.getSettings().setBuiltInZoomControls(false);
            WebViewUtils.loadContent(instructionView, template.getValueOr("instruction", "text", ""));
            int padding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()) + 0.5);

            LayoutInflater inflater = getLayoutInflater();
            TableLayout boardContainer = (TableLayout)findViewById(R.id.form);

            TemplateElement control = template.getElement("lottocontrol");

            // A non-numeric attribute makes parseInt throw NumberFormatException, which ends
            // onCreate here.
            minBoards = Integer.parseInt(control.getAttribute("minboards"));
            maxBoards = Integer.parseInt(control.getAttribute("maxboards"));

            // Board numbers only advance for boards that were actually created.
            int boardNumber = 1;

            // With maxBoards 3, if board.1 is created but board.2 returns null, the third attempt
            // tries board.2 again; if it fails again, only one board exists.
            for (int attempt = 0; attempt < maxBoards; attempt++)
            {
                // Produces ids such as board.1, matched against each lottoboard element's key
                // attribute.
                String lottoId = String.format("board.%d", boardNumber);
                String lottoValue = "";

                TemplateElement[] elements = template.getElements("lottoboard");

                if (elements != null)
                {
                    for (int i = 0; i < elements.length; i++)
                    {
                        // The first element with a matching key wins; with no match lottoValue
                        // stays empty.
                        if (lottoId.equals(elements[i].getAttribute("key")))
                        {
                            // A matching element with an empty value gets the six-zero
                            // placeholder, which is cleared below.
                            if (StringUtils.isEmpty(elements[i].getAttribute("value")))
                            {
                                lottoValue = "0,0,0,0,0,0";
                            }
                            else
                            {
                                lottoValue = elements[i].getAttribute("value");
                            }

                            break;
                        }
                    }
                }

                LottoBoard board = LottoBoard.create(control, callback, lottoId, lottoValue, boardNumber, refresher);

                if (board != null)
                {
                    // Boards start inactive; onResume activates them unless some board is open.
                    board.setActive(false);

                    // Only the placeholder value clears the selection; a board with no matching
                    // element is not cleared here.
                    if ("0,0,0,0,0,0".equals(lottoValue))
                    {
                        board.clearSelection();
                    }

                    boards.add(board);
                    boardNumber++;
                }
            }

            for (Iterator iterator = boards.iterator(); iterator.hasNext();)
            {
                LottoBoard board = (LottoBoard)iterator.next();

                // A board shows at start when its index is at most minBoards or its stored value
                // passes isValid; with minBoards 2, boards at index 1 and 2 show, plus any later
                // board whose stored value is valid.
                boolean mandatory = LottoBoard.isValid(board.value, false);
                boolean visible = (board.index <= minBoards || mandatory);

                if (visible)
                {
                    resources = getResources();
                    
                    // Boards not shown get no drawer here; onClick or onRestoreInstanceState
                    // creates it later.
                    createDrawer(board, boardContainer, inflater, padding, visible);
                }
            }

            addButton.setText(control.getAttribute("addbuttontext"));

            // The right action starts disabled; onResume sets its final state from the visible
            // count.
            setTaskbarRightEnabled(false);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The refresher exists even without a template, since onCreate creates it before the
        // template check.
        refresher.setActive(false);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        refresher.setActive(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Resources resources = getResources();
        LayoutInflater inflater = getLayoutInflater();
        TableLayout boardContainer = (TableLayout)findViewById(R.id.form);
        int padding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics()) + 0.5);

        for (Iterator iterator = boards.iterator(); iterator.hasNext();)
        {
            LottoBoard board = (LottoBoard)iterator.next();
            LottoDrawer drawer = (LottoDrawer)drawers.get(board);

            if (drawer == null)
            {
                boolean selected = savedInstanceState.getBoolean("lotto-" + board.id + "-selected", false);
                boolean open = savedInstanceState.getBoolean("lotto-" + board.id + "-expanded", false);

                if (selected || open)
                {
                    drawer = createDrawer(board, boardContainer, inflater, padding, false);
                }
            }

            // Runs for every board, with drawer still null for boards that were neither selected
            // nor expanded.
            board.restoreState(drawer, savedInstanceState);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        boolean open = false;

        for (Iterator iterator = boards.iterator(); iterator.hasNext();)
        {
            if (((LottoBoard)iterator.next()).isOpen())
            {
                open = true;

                break;
            }
        }

        int count = 0;

        for (Iterator iterator = boards.iterator(); iterator.hasNext();)
        {
            LottoBoard board = (LottoBoard)iterator.next();
            LottoDrawer drawer = (LottoDrawer)drawers.get(board);

            if (drawer != null)
            {
                // Reads the drawer's VALUE tag, set from board.value in createDrawer, rather than
                // the board field.
                boolean mandatory = LottoBoard.isValid((String)drawer.getTag(R.string.VALUE), false);
                boolean visible = (drawer.getVisibility() == View.VISIBLE);
                boolean expand = (board.isOpen() || (visible && !mandatory && !open));

                // Once one drawer expands, open stays true, which blocks auto-expansion for the
                // drawers after it.
                open = (open || expand);

                board.updateDrawer(drawer, expand);

                // Only visible drawers count, as in onClick and the callback, so a hidden board
                // can still be added.
                if (visible)
                {
                    count++;
                }
            }
        }

        addButton.setEnabled(!open && count < maxBoards);
        setTaskbarRightEnabled(!open && count < maxBoards);

        // Boards are active only while no drawer is open.
        for (Iterator iterator = boards.iterator(); iterator.hasNext();)
        {
            ((LottoBoard)iterator.next()).setActive(!open);
        }

        LottoScrollView scroll = (LottoScrollView)findViewById(R.id.scroll);
        int scrollY = scrollPosition.getPosition();

        // The layout may lack the scroll view, so the saved position is applied only when it is
        // found.
        if (scroll != null)
        {
            scroll.setInitialScroll(scrollY);
        }

        // The refresher starts last, after the boards' active state and the drawers are set.
        refresher.setActive(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Each board saves its state with its drawer, which is null for boards that never got one;
        // this runs before the superclass saves its own state.
        for (Iterator iterator = boards.iterator(); iterator.hasNext();)
        {
            LottoBoard board = (LottoBoard)iterator.next();
            View drawer = (View)drawers.get(board);

            board.saveState(drawer, outState);
        }

        super.onSaveInstanceState(outState);
    }

    private LottoDrawer createDrawer(LottoBoard board, ViewGroup form, LayoutInflater inflater, int padding, boolean visible)
    {
        LottoDrawer drawer = (LottoDrawer)board.createView(this, form, inflater);

        if (drawer != null)
        {
            TableLayout.LayoutParams layoutParams = (TableLayout.LayoutParams)drawer.getLayoutParams();
            // The 12dp padding becomes the gap below each drawer.
            layoutParams.bottomMargin = padding;

            drawer.setTag(R.string.KEY, board.id);
            drawer.setTag(R.string.VALUE, board.value);
            drawer.setLayoutParams(layoutParams);
            drawer.setVisibility(visible ? View.VISIBLE : View.GONE);

            // Drawers are appended in creation order, not board order: if board 3 shows at start
            // because of a valid value and board 2 is added later, board 2 appears below board 3.
            form.addView(drawer);

            drawers.put(board, drawer);
        }

        return drawer;
    }
    
    public static void drawBall(Canvas canvas, Resources resources, int top, int size, int padding, int number, boolean powerBall, String game, int alpha)
    {
        Drawable background = null;
        
        if (number == 0)
        {
            background = resources.getDrawable(R.drawable.lotto_ball_bg_01_to_07);
        }
        else if (powerBall)
        {
            background = resources.getDrawable(R.drawable.lotto_ball_bg_powerball);
        }
        else if (number < 8)
        {
            background = resources.getDrawable(R.drawable.lotto_ball_bg_01_to_07);
        }
        else if (number < 15)
        {
            background = resources.getDrawable(R.drawable.lotto_ball_bg_08_to_14);
        }
        else if (number < 22)
        {
            background = resources.getDrawable(R.drawable.lotto_ball_bg_15_to_21);
        }
        else if (number < 29)
        {
            background = resources.getDrawable(R.drawable.lotto_ball_bg_22_to_28);
        }
        else if (number < 36)
        {
            background = resources.getDrawable(R.drawable.lotto_ball_bg_29_to_35);
        }
        else if (number < 43)
        {
            background = resources.getDrawable(R.drawable.lotto_ball_bg_36_to_42);
        }
        else if (number < 50)
        {
            background = resources.getDrawable(R.drawable.lotto_ball_bg_43_to_49);
        }

        background.setAlpha(alpha);
        background.setBounds(padding, top + padding, size - padding, top + size - padding);
        background.draw(canvas);

        float fontSize = (float)(size - 2 * padding) / 2;
        
        if (number == 0)
        {
            fontSize *= 0.5f;
        }
        
        Paint paint = new Paint();
        paint.setARGB(255, 255, 255, 255);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setAlpha((alpha + 255) / 2);

        int cx = size / 2;
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down so the text is centred vertically; cx also serves as the vertical centre
        // because the cell is square.
        int cy = (int)(cx - (paint.descent() + paint.ascent()) / 2);

        String label = "" + number;
        
        if (number == 0)
        {
            if (game.toLowerCase().contains("power"))
            {
                paint.setTextSize(fontSize * 0.9f);
                label = "POWER";
            }
            else
            {
                label = "LOTTO";
            }
        }
        
        canvas.drawText(label, cx, top + cy, paint);
    }
    
    public static Bitmap createBallIcon(Resources resources, int size, int padding, int number, String game)
    {
        // Same as the power-ball variant but with powerBall false, so only the number picks the
        // background band.
        return createBallIcon(resources, size, padding, number, false, game);
    }

    public static Bitmap createPowerBallIcon(Resources resources, int size, int padding, int number, String game)
    {
        // Forces the powerball background for any nonzero number.
        return createBallIcon(resources, size, padding, number, true, game);
    }

    private static Bitmap createBallIcon(Resources resources, int size, int padding, int number, boolean powerBall, String game)
    {
        Bitmap bitmap = null;

        if (size >= 2)
        {
            Drawable background = null;

            if (number == 0)
            {
                background = resources.getDrawable(R.drawable.lotto_ball_bg_01_to_07);
            }
            else if (powerBall)
            {
                background = resources.getDrawable(R.drawable.lotto_ball_bg_powerball);
            }
            else if (number < 8)
            {
                background = resources.getDrawable(R.drawable.lotto_ball_bg_01_to_07);
            }
            else if (number < 15)
            {
                background = resources.getDrawable(R.drawable.lotto_ball_bg_08_to_14);
            }
            else if (number < 22)
            {
                background = resources.getDrawable(R.drawable.lotto_ball_bg_15_to_21);
            }
            else if (number < 29)
            {
                background = resources.getDrawable(R.drawable.lotto_ball_bg_22_to_28);
            }
            else if (number < 36)
            {
                background = resources.getDrawable(R.drawable.lotto_ball_bg_29_to_35);
            }
            else if (number < 43)
            {
                background = resources.getDrawable(R.drawable.lotto_ball_bg_36_to_42);
            }
            else if (number < 50)
            {
                background = resources.getDrawable(R.drawable.lotto_ball_bg_43_to_49);
            }

            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            background.setBounds(padding, padding, size - padding, size - padding);
            background.draw(canvas);

            float fontSize = (float)(size - 2 * padding) / 2;
            
            if (number == 0)
            {
                fontSize *= 0.5f;
            }
            
            Paint paint = new Paint();
            paint.setARGB(255, 255, 255, 255);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(fontSize);
            paint.setAntiAlias(true);

            int cx = canvas.getWidth() / 2;
            // Half of ascent plus descent is subtracted so the text is centred vertically around
            // the bitmap's middle.
            int cy = (int)(canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2);

            String label = "" + number;
            
            if (number == 0)
            {
                if (game.toLowerCase().contains("power"))
                {
                    paint.setTextSize(fontSize * 0.9f);
                    label = "POWER";
                }
                else
                {
                    label = "LOTTO";
                }
            }
            
            canvas.drawText(label, cx, cy, paint);
        }

        return bitmap;
    }
}
