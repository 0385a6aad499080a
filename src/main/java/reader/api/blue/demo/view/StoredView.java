/*
 * Screen that reads tags into a list of distinct tags with per-tag counts and manages data stored
 * on the reader. It covers live inventory, loading saved data, deleting it and switching save
 * mode. m_Action is the one state that updateButtonState turns into a button label and enabled
 * flags. Click handlers set it when a request is sent, and onReaderAction and
 * onReaderExtentedProperty set it as the reader reports back. Every tag reaches the list through
 * onReaderReadTag, which either adds a row or raises an existing row's count.
 */
package reader.api.blue.demo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import reader.api.blue.Reader;
import reader.api.blue.demo.IReaderActivity;
import reader.api.blue.demo.R;
import reader.api.blue.demo.list.TagCountAdapter;
import reader.api.blue.demo.list.TagCountItem;
import reader.api.blue.demo.type.StoredActionType;

public class StoredView extends SubBaseView implements View.OnClickListener {

    private ListView               m_lstTag;
    private TextView               m_txtCount;
    private CheckBox               m_chkDisplayPC;
    private CheckBox               m_chkSaveMode;
    private Button                 m_btnRead;
    private Button                 m_btnLoad;
    private Button                 m_btnDelete;
    private Button                 m_btnClear;

    /**
     * Current operation. It is Stop after init, and each change to it is followed by
     * updateButtonState.
     */
    private StoredActionType       m_Action;

    private TagCountAdapter        m_Adapter;
    private ArrayList<TagCountItem>m_aryTags;

    //region Constructor and Initialization
    public StoredView(Context context) {
        super(context);

        if (!isInEditMode()) {
            init(context);
        }
    }

    public StoredView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * Starts in Stop and inflates view_stored into this view; the widgets are looked up later in
     * onCreate.
     */
    private void init(Context context) {
        TAG = "StoredView";

        m_Action = StoredActionType.Stop;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_stored, this, true);
    }
    //endregion

    //region Interface of IView
    @Override
    public void onCreate(IReaderActivity parent, Reader reader) {
        super.onCreate(parent, reader);

        m_strTitle = getResources().getString(R.string.stored_title);

        m_aryTags = new ArrayList<TagCountItem>();

        // The adapter starts with the parent's display-PC flag, the same value the checkbox is
        // given below.
        m_Adapter = new TagCountAdapter(getContext(),
                m_aryTags,
                R.layout.tag_count_item,
                m_Parent.getDisplayPC());

        m_lstTag = (ListView) findViewById(R.id.tag_list);
        m_lstTag.setAdapter(m_Adapter);
        m_lstTag.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        m_chkDisplayPC = (CheckBox) findViewById(R.id.display_pc);
        m_chkDisplayPC.setOnClickListener(this);
        m_chkDisplayPC.setChecked(m_Parent.getDisplayPC());

        m_chkSaveMode = (CheckBox) findViewById(R.id.save_mode);
        m_chkSaveMode.setOnClickListener(this);

        m_txtCount = (TextView) findViewById(R.id.tag_count);

        m_btnRead = (Button) findViewById(R.id.read_inventory);
        m_btnRead.setOnClickListener(this);

        m_btnLoad = (Button) findViewById(R.id.load_inventory);
        m_btnLoad.setOnClickListener(this);

        m_btnDelete = (Button) findViewById(R.id.delete_data);
        m_btnDelete.setOnClickListener(this);

        m_btnClear = (Button) findViewById(R.id.list_clear);
        m_btnClear.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ){
            case R.id.display_pc:
                // The PC flag is kept in the parent, which onCreate reads back, and is pushed into
                // the adapter for the current list.
                m_Parent.setDisplayPC(m_chkDisplayPC.isChecked());
                m_Adapter.setDisplayPC(m_chkDisplayPC.isChecked());
                break;
            case R.id.read_inventory:
                // The read button toggles: from Stop it starts a multi-tag inventory, and from any
                // other state it stops the current operation.
                if( m_Action == StoredActionType.Stop) {
                    m_Reader.InventoryMultiple();
                    m_Action = StoredActionType.Start;
                }
                else{
                    m_Reader.StopOperation();
                    m_Action = StoredActionType.Stop;
                }
                updateButtonState();
                break;
            case R.id.load_inventory:
                // The list is cleared before loading. Load then disables all buttons until a
                // reader callback sets Stop.
                clearList();
                m_Reader.GetSaveData();

                m_Action = StoredActionType.Load;
                updateButtonState();
                break;
            case R.id.delete_data:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getResources().getString(R.string.delete_data_prompt_label));
                // Not cancelable, so the dialog closes only through Yes or No.
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.yes_label),
                                          new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        m_Reader.DeleteSaveData();
                        // Buttons stay disabled until the reader's 'b' report returns the state to
                        // Stop.
                        m_Action = StoredActionType.Delete;
                        updateButtonState();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no_label),
                                          new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setTitle(getResources().getString(R.string.delete_data_title));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
                break;
            case R.id.save_mode:
                // Sends the checkbox state as the reader's save mode. initView re-reads it through
                // the '6' report.
                m_Reader.SetSaveMode(m_chkSaveMode.isChecked());
                break;
            case R.id.list_clear:
                clearList();
                break;
        }
    }

    @Override
    public void initView() {
        // Starts with an empty list, forces continuous mode on and asks for the save mode. The
        // reply sets the checkbox in onReaderExtentedProperty.
        clearList();
        m_Reader.SetContinueModeEx(true);
        m_Reader.GetSaveMode();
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
        // Tags are keyed by their exact data string. A new string adds a row and a repeat
        // increments that row's Count. The count label shows rows, so three reads of one tag and
        // one of another show 2.
        TagCountItem item = findTagCountItem( data );
        if( item == null ){
            item = new TagCountItem(data);
            m_aryTags.add(item);
        }
        else
            item.Count += 1;

        m_Adapter.notifyDataSetChanged();
        displayTagCount();
    }

    @Override
    public void onReaderResponse(int eventType, String message) {

    }

    @Override
    public void onReaderProperty(char type, String value) {
    }

    @Override
    public void onReaderAction(char operator){
        // '3' sets Stop and 'f' sets Start, so the read button's label and the enabled buttons
        // follow the reader's reports.
        switch (operator){
            case '3':
                m_Action = StoredActionType.Stop;
                updateButtonState();
                break;
            case 'f':
                m_Action = StoredActionType.Start;
                updateButtonState();
                break;
        }
    }

    @Override
    public void onReaderExtentedProperty(char type, String value) {
        // '6' carries the save mode as a decimal number, and any value above 0 means on. 'a' and
        // 'b' both return to Stop, and 'b' also confirms the deletion with a toast.
        switch (type) {
            case '6':
                m_chkSaveMode.setChecked(Integer.parseInt(value) > 0);
                break;
            case 'a':
                m_Action = StoredActionType.Stop;
                updateButtonState();
                break;
            case 'b':
                Toast.makeText(getContext(),
                        getResources().getString(R.string.deleted_data_prompt_label),
                        Toast.LENGTH_SHORT)
                        .show();

                m_Action = StoredActionType.Stop;
                updateButtonState();
                break;
        }
    }

    @Override
    public void onReaderTimeout(){
    }
    //endregion

    //region Private methods
    private void clearList(){
        // Empties the rows and resets the count label to 0.
        m_aryTags.clear();
        m_Adapter.notifyDataSetChanged();
        displayTagCount();
    }

    private TagCountItem findTagCountItem(String data ){
        // Linear scan that returns the first row whose Tag equals data. item is reset to null
        // after each miss, so an empty list or no match returns null.
        TagCountItem item = null;
        for(int i =0; i < m_aryTags.size(); i++ ){
            item = m_aryTags.get(i);
            if( item.Tag.equals(data) )
                break;
            else
                item = null;
        }
        return item;
    }

    private void displayTagCount(){
        // Shows the number of distinct tags, not the total number of reads.
        m_txtCount.setText(String.format("%d", m_aryTags.size()));
    }

    private void updateButtonState(){
        // Start leaves only the read button enabled and labels it Stop. Load and Delete disable
        // all four buttons and leave the read label as it was. Stop, or any other value, enables
        // all four and labels the read button Start. The two checkboxes are never disabled here.
        switch (m_Action){
            case Start:
                m_btnRead.setText(getResources().getString(R.string.stop_label));
                m_btnRead.setEnabled(true);
                m_btnLoad.setEnabled(false);
                m_btnDelete.setEnabled(false);
                m_btnClear.setEnabled(false);
                break;
            case Load:
            case Delete:
                m_btnRead.setEnabled(false);
                m_btnLoad.setEnabled(false);
                m_btnDelete.setEnabled(false);
                m_btnClear.setEnabled(false);
                break;
            case Stop:
            default:
                m_btnRead.setText(getResources().getString(R.string.start_label));
                m_btnRead.setEnabled(true);
                m_btnLoad.setEnabled(true);
                m_btnDelete.setEnabled(true);
                m_btnClear.setEnabled(true);
                break;
        }
    }

    //endregion
}
