/*
 * Settings screen for the reader. It shows up to six option rows, and each row opens a
 * single-choice dialog whose pick is sent to the Reader and shown as that row's hint. onCreate
 * builds the rows and loads the label arrays, and initView asks the reader for its current
 * settings. The reader callbacks onReaderExtentedProperty and onReaderProperty then write the
 * reported indices into the m_n fields and the hints. The scan timeout is not read from the
 * reader; it is derived from the parent's response timeout.
 */
package reader.api.blue.demo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import reader.api.blue.Reader;
import reader.api.blue.demo.IReaderActivity;
import reader.api.blue.demo.R;
import reader.api.blue.demo.list.OptionListAdapter;
import reader.api.blue.demo.list.OptionListItem;
import reader.api.blue.type.CommType;
import reader.api.blue.type.TagType;

public class OptionView extends SubBaseView implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Row positions in m_aryOption. They hold only because onCreate adds the rows in exactly this
     * order, so reordering either one breaks onItemClick and the callbacks.
     */
    private static final int TAG_TYPE   = 0;
    private static final int READ_TYPE  = 1;
    private static final int POWER_GAIN = 2;
    private static final int COMM_TYPE  = 3;
    private static final int SCAN_TIME  = 4;
    private static final int GLOBAL_BAND= 5;

    private ArrayList<OptionListItem> m_aryOption;
    private OptionListAdapter         m_Adapter;
    private ListView                  m_lstOption;
    private Button                    m_btnSave;
    private Button                    m_btnDefault;

    /**
     * Currently selected index for each option. Each one is also the preselected item of its
     * dialog and the index into its label array, so it must stay within that array's bounds.
     */
    private int                       m_nTagType;
    private int                       m_nReadType;
    private int                       m_nPowerGain;
    private int                       m_nCommType;
    private int                       m_nGlobalBand;
    private int                       m_nScanTime;

    /**
     * Display labels from the same resource arrays the dialogs show, so a dialog index maps
     * straight to its hint text.
     */
    private String[]                  m_aryTagType;
    private String[]                  m_aryReadType;
    private String[]                  m_aryPowerGain;
    private String[]                  m_aryPowerGainJapan;
    private String[]                  m_aryCommType;
    private String[]                  m_aryGlobalBand;
    private String[]                  m_aryScanTime;

    //region Constructor and Initializtion
    public OptionView(Context context) {
        super(context);

        // Skips init when isInEditMode is true, as in a layout preview, so the layout is not
        // inflated there.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * Resets every selection to index 0 and nulls the label arrays, then inflates view_option with
     * this view as parent. The list and buttons exist only after this inflate, which is why
     * onCreate looks them up afterwards.
     */
    private void init(Context context) {
        TAG = "OptionView";

        m_nTagType = 0;
        m_nReadType= 0;
        m_nPowerGain= 0;
        m_nCommType= 0;
        m_nGlobalBand = 0;
        m_nScanTime = 0;

        m_aryTagType = null;
        m_aryReadType = null;
        m_aryPowerGain = null;
        m_aryCommType = null;
        m_aryGlobalBand = null;
        m_aryScanTime = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_option, this, true);
    }
    //endregion

    //region Interface of IView
    @Override
    public void onCreate(IReaderActivity parent, Reader reader) {
        super.onCreate(parent, reader);

        Context context = getContext();

        m_strTitle = getResources().getString(R.string.option_title);


        // Each row starts with an empty hint. Hints are filled only when the reader reports a
        // value or the user picks one.
        m_aryOption = new ArrayList<OptionListItem>();

        OptionListItem item = new OptionListItem(getResources().getString(R.string.tag_type_label), "");
        m_aryOption.add(item);

        item = new OptionListItem(getResources().getString(R.string.read_type_label), "");
        m_aryOption.add(item);

        item = new OptionListItem(getResources().getString(R.string.power_level_label), "");
        m_aryOption.add(item);

        item = new OptionListItem(getResources().getString(R.string.comm_type_label), "");
        m_aryOption.add(item);

        item = new OptionListItem(getResources().getString(R.string.scan_timeout_label), "");
        m_aryOption.add(item);

        item = new OptionListItem(getResources().getString(R.string.global_band_label), "");
        m_aryOption.add(item);

        m_Adapter = new OptionListAdapter(context, m_aryOption, R.layout.option_item);

        m_lstOption = (ListView) findViewById(R.id.memory_option);
        m_lstOption.setAdapter(m_Adapter);
        m_lstOption.setOnItemClickListener(this);

        m_btnSave = (Button) findViewById(R.id.option_save);
        m_btnSave.setOnClickListener(this);

        m_btnDefault = (Button) findViewById(R.id.option_default);
        m_btnDefault.setOnClickListener(this);

        // Loaded after the rows exist. onItemClick and the callbacks index these arrays with the
        // stored selection.
        m_aryTagType = getResources().getStringArray(R.array.tag_type_array);
        m_aryReadType= getResources().getStringArray(R.array.read_type_array);
        m_aryPowerGain = getResources().getStringArray(R.array.power_gain_array);
        m_aryPowerGainJapan = getResources().getStringArray(R.array.power_gain_japan_array);
        m_aryCommType = getResources().getStringArray(R.array.comm_type_array);
        m_aryGlobalBand=getResources().getStringArray(R.array.global_band_array);
        m_aryScanTime = getResources().getStringArray(R.array.scan_timeout_array);
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ){
            // Save asks the reader to persist the current settings and closes the screen right
            // away, without waiting for any reply.
            case R.id.option_save:
                m_Reader.SaveSettings();
                m_Parent.closeSubView();
                break;
            case R.id.option_default:
                // Default resets the reader's settings, then initView re-requests each setting so
                // the hints refresh.
                m_Reader.SetDefaultSettings();
                initView();
                break;
            default:break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        switch (position){
            case TAG_TYPE:{
                builder.setTitle(getResources().getString(R.string.tag_type_prompt_label));
                // getTagType maps index 0 to Gen2 and any other index to 6B.
                builder.setSingleChoiceItems(R.array.tag_type_array, m_nTagType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_nTagType = which;
                        m_Reader.SetTagType(getTagType(m_nTagType));

                        m_aryOption.get(TAG_TYPE).Hint = m_aryTagType[m_nTagType];

                        m_Adapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                });
            }
            break;
            case READ_TYPE:{
                builder.setTitle(getResources().getString(R.string.read_type_prompt_label));
                builder.setSingleChoiceItems(R.array.read_type_array, m_nReadType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_nReadType = which;
                        // Only index 0 turns continuous mode on; every other pick turns it off.
                        m_Reader.SetContinueModeEx(m_nReadType == 0);

                        m_aryOption.get(READ_TYPE).Hint = m_aryReadType[m_nReadType];

                        m_Adapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                });
            }
            break;
            case POWER_GAIN:{
                builder.setTitle(getResources().getString(R.string.power_level_prompt_label));

                // model type 2 uses the Japanese power table
                int powerGainArray = R.array.power_gain_array;
                if(m_Reader.GetModelType() == 2) powerGainArray = R.array.power_gain_japan_array;

                builder.setSingleChoiceItems(powerGainArray, m_nPowerGain, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_nPowerGain = which;
                        m_Reader.SetPowerEx(m_nPowerGain);
                        // The dialog may have shown the Japanese list, so the hint picks its array
                        // again by model type to match the same entry.
                        if (m_Reader.GetModelType() == 2){
                            m_aryOption.get(POWER_GAIN).Hint = m_aryPowerGainJapan[m_nPowerGain];
                        }
                        else
                            m_aryOption.get(POWER_GAIN).Hint = m_aryPowerGain[m_nPowerGain];

                        m_Adapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                });
            }
            break;
            case COMM_TYPE:{
                builder.setTitle(getResources().getString(R.string.comm_type_prompt_label));
                builder.setSingleChoiceItems(R.array.comm_type_array, m_nCommType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_nCommType = which;
                        // The dialog index is used directly as the CommType ordinal, so
                        // comm_type_array must list its entries in enum order.
                        m_Reader.SetCommType(CommType.values()[m_nCommType]);

                        m_aryOption.get(COMM_TYPE).Hint = m_aryCommType[m_nCommType];

                        m_Adapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                });
            }
            break;
            case SCAN_TIME:{
                builder.setTitle(getResources().getString(R.string.scan_timeout_prompt_label));
                builder.setSingleChoiceItems(R.array.scan_timeout_array, m_nScanTime, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_nScanTime = which;
                        // Converts the index to milliseconds and applies it to both the reader and
                        // the parent.
                        setScanTime(m_nScanTime);

                        m_aryOption.get(SCAN_TIME).Hint = m_aryScanTime[m_nScanTime];

                        m_Adapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                });
            }
            break;
            case GLOBAL_BAND:{
                builder.setTitle(getResources().getString(R.string.global_band_prompt_label));
                builder.setSingleChoiceItems(R.array.global_band_array, m_nGlobalBand, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_nGlobalBand = which;
                        // The raw dialog index is sent as the band value.
                        m_Reader.SetGlobalBand(m_nGlobalBand);

                        m_aryOption.get(GLOBAL_BAND).Hint = m_aryGlobalBand[m_nGlobalBand];

                        m_Adapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                });
            }
            break;
            default:
                // Positions outside the known rows return before a dialog is built or shown.
                return;
        }

        // Cancel has no listener, so dismissing the dialog leaves the stored selection and the
        // reader untouched.
        builder.setNegativeButton(getResources().getString(R.string.cancel_label), null);
        builder.show();
    }

    @Override
    public void initView() {
        // The values returned by these Get calls are not used here. The matching hints are set
        // only when onReaderExtentedProperty or onReaderProperty report values.
        m_Reader.GetTagType();
        m_Reader.GetContinueModeEx();

        m_Reader.GetPowerEx();
        m_Reader.GetCommType();

        // model type 2 has no global band option
        if( m_Reader.GetModelType() == 2 ){
            // The size checks make the remove and the re-add below idempotent across repeated
            // initView calls, for example after Default.
            if( m_aryOption.size() > GLOBAL_BAND )
                m_aryOption.remove(GLOBAL_BAND);
        }
        else{
            // Re-adds the band row at the end, which is position GLOBAL_BAND because the five
            // earlier rows are never removed.
            if( m_aryOption.size() <= GLOBAL_BAND ){
                OptionListItem item = new OptionListItem(getResources().getString(R.string.global_band_label), "");
                m_aryOption.add(item);
            }

            m_Reader.GetGlobalBand();
        }
        // Scan time is derived locally from the parent's timeout rather than queried from the
        // reader.
        m_nScanTime = getScanTime();
        m_aryOption.get(SCAN_TIME).Hint = m_aryScanTime[m_nScanTime];

        m_Adapter.notifyDataSetChanged();
    }

    @Override
    public void exitView() {

    }

    @Override
    public void onReaderStateChange(int state) {
        // States 0 and 1 close this screen.
        if( state == 1 || state == 0 ){
            m_Parent.closeSubView();
        }
    }

    @Override
    public void onReaderReadTag(int type, String data) {

    }

    @Override
    public void onReaderResponse(int eventType, String message) {

    }

    @Override
    public void onReaderProperty(char type, String value) {
        // Only 'f' is handled; its value is parsed as a decimal band index into the label array.
        if (type == 'f') {
            m_nGlobalBand = Integer.parseInt(value);
            m_aryOption.get(GLOBAL_BAND).Hint = m_aryGlobalBand[m_nGlobalBand];

            m_Adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReaderAction(char operator){

    }

    @Override
    public void onReaderExtentedProperty(char type, String value) {
        // Codes map to options: '3' is tag type, '5' read type, '2' power and '4' comm type. Each
        // value is parsed as a decimal index into its label array, and other codes are ignored.
        switch (type) {
            case '3':
                m_nTagType = Integer.parseInt(value);
                m_aryOption.get(TAG_TYPE).Hint = m_aryTagType[m_nTagType];

                m_Adapter.notifyDataSetChanged();
                break;
            case '5':
                m_nReadType = Integer.parseInt(value);
                m_aryOption.get(READ_TYPE).Hint = m_aryReadType[m_nReadType];

                m_Adapter.notifyDataSetChanged();
                break;
            case '2':
                m_nPowerGain = Integer.parseInt(value);
                // Power labels depend on the model type, matching the dialog list chosen in
                // onItemClick.
                if (m_Reader.GetModelType() == 2){
                    m_aryOption.get(POWER_GAIN).Hint = m_aryPowerGainJapan[m_nPowerGain];
                }
                else
                    m_aryOption.get(POWER_GAIN).Hint = m_aryPowerGain[m_nPowerGain];

                m_Adapter.notifyDataSetChanged();
                break;
            case '4':
                m_nCommType = Integer.parseInt(value);
                m_aryOption.get(COMM_TYPE).Hint = m_aryCommType[m_nCommType];

                m_Adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onReaderTimeout(){

    }
    //endregion

    //region Private methods
    private TagType getTagType(int index){
        // Maps a dialog index to a TagType. 0 gives ISO18000_6C_GEN2, and any other value,
        // including a negative one, gives ISO18000_6B.
        TagType tagType;
        switch (index){
            case 0:
                tagType = TagType.ISO18000_6C_GEN2;break;
            default:
                tagType = TagType.ISO18000_6B;break;
        }

        return tagType;
    }

    /**
     * Buckets the parent's response timeout in milliseconds into an index of scan_timeout_array,
     * in one-second steps up to index 6 and wider steps after that. For example, 7500 falls in
     * 6000 to 9999 and gives 6. Anything below 1000, negatives included, gives 0, and 60000 or
     * more gives 13.
     */
    private int getScanTime() {
        int scanTime = 0;


        int timeout = m_Parent.getResponseTimeout();

        if (timeout < 1000)
            scanTime = 0;
        else if (timeout >= 1000 && timeout < 2000)
            scanTime = 1;
        else if (timeout >= 2000 && timeout < 3000)
            scanTime = 2;
        else if (timeout >= 3000 && timeout < 4000)
            scanTime = 3;
        else if (timeout >= 4000 && timeout < 5000)
            scanTime = 4;
        else if (timeout >= 5000 && timeout < 6000)
            scanTime = 5;
        else if (timeout >= 6000 && timeout < 10000)
            scanTime = 6;
        else if (timeout >= 10000 && timeout < 15000)
            scanTime = 7;
        else if (timeout >= 15000 && timeout < 20000)
            scanTime = 8;
        else if (timeout >= 20000 && timeout < 30000)
            scanTime = 9;
        else if (timeout >= 30000 && timeout < 40000)
            scanTime = 10;
        else if (timeout >= 40000 && timeout < 50000)
            scanTime = 11;
        else if (timeout >= 50000 && timeout < 60000)
            scanTime = 12;
        else
            scanTime = 13;

        return scanTime;
    }

    /**
     * The inverse of getScanTime: each index maps to the lower bound of its bucket, so 7500 read
     * back as 6 is written as 6000. An index outside 0 to 13 leaves timeout at 0. The reader and
     * the parent both receive the value, so the next getScanTime reads the same index back.
     */
    private void setScanTime(int scanTime) {
        int timeout = 0;
        switch (scanTime) {
            case 0: // 0 second
                timeout = 0;
                break;
            case 1: // 1 second
                timeout = 1000;
                break;
            case 2: // 2 seconds
                timeout = 2000;
                break;
            case 3: // 3 seconds
                timeout = 3000;
                break;
            case 4: // 4 seconds
                timeout = 4000;
                break;
            case 5: // 5 seconds
                timeout = 5000;
                break;
            case 6: // 6 seconds
                timeout = 6000;
                break;
            case 7: // 10 seconds
                timeout = 10000;
                break;
            case 8: // 15 seconds
                timeout = 15000;
                break;
            case 9: // 20 seconds
                timeout = 20000;
                break;
            case 10:// 30 seconds
                timeout = 30000;
                break;
            case 11:// 40 seconds
                timeout = 40000;
                break;
            case 12:// 50 seconds
                timeout = 50000;
                break;
            case 13:// 60 seconds
                timeout = 60000;
                break;
            default:
                break;
        }

        m_Reader.setResponseTimeout( timeout );
        m_Parent.setResponseTimeout( timeout );
    }

    //endregion
}
