/*
 * Supplies the pages of the setup guide: one instruction page for each entry in brand-specific
 * resource arrays, followed by one extra page for the brand with its own arrays and two for the
 * others. The title, text and image arrays are read once in the constructor and indexed by the
 * same position, with the title array's length deciding how many instruction pages there are. The
 * extra pages carry string tags so that InstructionActivity can find their input fields with
 * findViewWithTag. getItemPosition returns POSITION_NONE, so the pager rebuilds every page
 * whenever the data set is reported as changed.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class InstructionPagerAdapter extends PagerAdapter implements View.OnClickListener{

    /**
     * Used for inflating, looking up resources and starting the browser activity;
     * InstructionActivity passes itself.
     */
    private Context mContext;

    String[] instructionTitleText;
    CharSequence[] instructionText;
    String[] instructionImage;

    public InstructionPagerAdapter(Context context) {
        mContext = context;
        Resources res = context.getResources();
        if (Brand.getCurrent() == Brand.ETI) {
            instructionTitleText = res.getStringArray(R.array.instructionTitleArrayETI);
            instructionText = res.getTextArray(R.array.instructionTextArrayETI);
            instructionImage = res.getStringArray(R.array.instructionImageArrayETI);
        } else {
            instructionTitleText = res.getStringArray(R.array.instructionTitleArray);
            instructionText = res.getTextArray(R.array.instructionTextArray);
            instructionImage = res.getStringArray(R.array.instructionImageArray);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v;
        // Positions from the title array's length upward are the extra pages that follow the
        // instructions.
        if (position < instructionTitleText.length) {
            v = inflater.inflate(R.layout.instruction_image_pager_fragment, null);
            ((TextView) v.findViewById(R.id.instructionTitle)).setText(instructionTitleText[position]);
            ((TextView) v.findViewById(R.id.instructionBody)).setText(instructionText[position]);
            // An empty name means the page has no image; otherwise the name is resolved to a
            // drawable id at runtime.
            if (!instructionImage[position].equals("")) {
                // get the image dynamically and add it
                int resID = mContext.getResources().getIdentifier(instructionImage[position] , "drawable", mContext.getPackageName());
                ((ImageView) v.findViewById(R.id.instructionImage)).setImageResource(resID);
                v.findViewById(R.id.instructionImage).setVisibility(View.VISIBLE);
            } else {
                // don't show the image view if none is specified for this instruction
                v.findViewById(R.id.instructionImage).setVisibility(View.GONE);
            }
            if (Brand.getCurrent() == Brand.THERMOWORKS) {
                // For this brand only the page at position 3 shows the connect button, and its
                // click is handled in onClick below.
                if (position != 3) {
                    v.findViewById(R.id.connectButton).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.connectButton).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.connectButton).setOnClickListener(this);
                }
            }
        } else {
            if (Brand.getCurrent() == Brand.THERMOWORKS) {
                // The first extra position (the title count) is the serial page and the next is
                // the key page; e.g. with 4 titles, page 4 is the serial page and page 5 is the
                // key page.
                if (position == instructionTitleText.length + 1) {
                    v = inflater.inflate(R.layout.instruction_key_pager_fragment, null);
                    v.setTag("KeyPage");
                } else {
                    v = inflater.inflate(R.layout.instruction_serial_pager_fragment, null);
                    v.setTag("SerialPage");
                }
            } else {
                // Brands without the serial and key pages get a single pairing page here.
                v = inflater.inflate(R.layout.instruction_eti_pair_pager_fragment, null);
                v.setTag("pairEndPage");
            }
        }

        // The pager requires the view to be added here, and the same object is returned so that
        // isViewFromObject's identity check matches it.
        collection.addView(v);
        return v;
    }

    @Override
    public int getCount() {
        int count;
        // Must stay in step with instantiateItem: one extra page for this brand and two otherwise,
        // or the pager would ask for positions that have no page.
        if (Brand.getCurrent() == Brand.ETI) {
            count = instructionTitleText.length + 1;
        } else {
            count = instructionTitleText.length + 2;
        }
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        // Only the connect button registers this listener, so any click here opens the unit setup
        // page in a browser.
        String url = Defs.UNIT_SETUP_PAGE;
        Intent viewIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(viewIntent);



    }


}
