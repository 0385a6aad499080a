/*
 * Abstract LinearLayout base for the reader sub views. onCreate stores the parent activity and the
 * Reader in protected fields that subclasses read. getTitle returns m_strTitle as a subclass set
 * it. The abstract initView, exitView and onReader methods are what a concrete subclass must
 * implement to set itself up, tear down and react to reader events.
 */
package reader.api.blue.demo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import reader.api.blue.Reader;
import reader.api.blue.demo.IReaderActivity;

// Base class for the reader sub views
public abstract class SubBaseView extends LinearLayout {
    /**
     * Stays empty unless a subclass assigns it, and getTitle returns it unchanged.
     */
    protected String m_strTitle = "";
    protected Reader m_Reader = null;
    protected IReaderActivity m_Parent = null;
    protected String TAG = "";

    public SubBaseView(Context context) {
        super(context);
    }

    public SubBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void initView();

    /**
     * m_Parent and m_Reader stay null until this runs, so subclass code that uses them depends on
     * it being called first.
     */
    public void onCreate(IReaderActivity parent, Reader reader) {
        m_Parent = parent;
        m_Reader = reader;
    }

    public String getTitle() {
        return m_strTitle;
    }

    public abstract void exitView();

    public abstract void onReaderReadTag(int nResultType, String strValue);
    public abstract void onReaderTimeout();
    public abstract void onReaderAction(char cAction);
    public abstract void onReaderStateChange(int nResult);
    public abstract void onReaderResponse(int nResultType, String strValue);
    public abstract void onReaderProperty(char cCommand, String strValue);
    public abstract void onReaderExtentedProperty(char cCommand, String strValue);
}
