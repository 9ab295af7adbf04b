/*
 * A panel that lets the user add custom sections and fields to an item while keeping the shared
 * list of SectionFieldsMap in step with the views. In editing mode a control starts with no
 * section, and its first tap creates a section header, appends a new SectionFieldsMap to the list
 * and adds a fresh control below it. Later taps open the add-field sheet, whose choice returns
 * through onAddFieldItemClick and creates a typed property and edit node. For files, the item
 * activity's file picker is opened instead, and the result comes back through addFileField.
 * Deleting the section marks its fields deleted and collapses the panel.
 */
package com.landeria.onepassword.control;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ItemActivity;
import com.landeria.onepassword.addfield.AddFieldAdapter;
import com.landeria.onepassword.addfield.AddFieldFrag;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.ItemPropertyAddress;
import com.landeria.onepassword.item.ItemPropertyDate;
import com.landeria.onepassword.item.ItemPropertyFile;
import com.landeria.onepassword.item.ItemPropertyPassword;
import com.landeria.onepassword.item.PropertySection;
import com.landeria.onepassword.item.SectionFieldsMap;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.util.List;

/*
 * Numerous fields and numerous sections can be added to section control.
 * Creating a section appends a new control for the next section.
 */
public class CustomSectionControl extends AbstractNode implements AddFieldAdapter.OnAddFieldListener{

	/**
	 * Shared by every control in the chain; each newly created section is appended to it.
	 */
	private List<SectionFieldsMap> mCustomSectionList;
	private LinearLayout mContentLayout;
	private ImageView mAddPropertyIcon;
	private TextView mAddSectionText;
    private LinearLayout mCustomSectionPanel;
	/**
	 * Section that taps add fields to; null until the first tap, or set to the last list entry
	 * when not editing.
	 */
	private SectionFieldsMap mCustomSection;
	/**
	 * Static cache of the default header label, loaded from resources when it is still empty.
	 */
	static private String sDefaultSectionName;
	private final GenericItem mItem;

	/**
	 * Constructor for a control that starts without a section
	 * @param parent
	 * @param customSectionList
	 * @param item
     */
	public CustomSectionControl(LinearLayout parent, List<SectionFieldsMap> customSectionList, GenericItem item) {
		// Passing true for itemEditing means no section is preset, so the first tap creates one.
		this(parent, customSectionList, true, item);
	}
		
	public CustomSectionControl(LinearLayout parent, List<SectionFieldsMap> customSectionList, boolean itemEditing, GenericItem item) {
		super(parent, R.layout.custom_sections_control, null);
		mCustomSectionList = customSectionList;
		mItem = item;

		mCustomSectionPanel = (LinearLayout)findViewById(R.id.customSectionParentPanel);
		mContentLayout =  (LinearLayout)findViewById(R.id.contentLayout);
		mAddPropertyIcon = (ImageView)findViewById(R.id.addPropertyIcon);
		mAddSectionText = (TextView)findViewById(R.id.addSectionText);

        if(TextUtils.isEmpty(sDefaultSectionName))
            sDefaultSectionName = mContext.getString(R.string.DefaultSectionHeaderLbl);

		findViewById(R.id.addContentPanel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// if no section - create one
					if (mCustomSection == null) {
						createNewSection();
					} else {
						// If section exists - add field
						showCreateFieldDialog();
					}
				} catch (AppInternalError e) {
					// The click listener cannot throw AppInternalError, so it is logged to the app
					// log file and nothing is shown to the user.
					Utils.saveAppLogToFile(mContext, "Cannot generate uuid for section + " + Utils.getStacktraceString(e));
				}
			}
		});

		// When not editing, the control attaches to the last existing section instead of creating
		// one; this requires a non-empty list.
		if(!itemEditing){
			mCustomSection = mCustomSectionList.get(mCustomSectionList.size() - 1);
			mCustomSection.mPropertySection.setOnDeleteListener(this);
			mAddSectionText.setText(R.string.item_custom_field_add);
			adjustMarginForAddingField(mAddPropertyIcon);
		}
	}
	
	private void createNewSection() throws AppInternalError {
		// Once a section exists, the panel's label switches from adding a section to adding a
		// field.
		mAddSectionText.setText(R.string.item_custom_field_add);
		adjustMarginForAddingField(mAddPropertyIcon);

		// The new section gets an empty first argument and the default name; setAsNewProperty
		// marks it as newly created.
		PropertySection newPropSection = new PropertySection("", sDefaultSectionName);
		newPropSection.setAsNewProperty();
		SectionHeader sectionHeader = new SectionHeader(mContentLayout, sDefaultSectionName, newPropSection);
		Utils.animateExpandView(sectionHeader, DEFAULT_ANIMATION_DURATION, null);
		sectionHeader.setEnabled(true);
		sectionHeader.setFocusOnLabel();
		// Deleting this section later calls back onPropertyDeleted on this control.
		newPropSection.setOnDeleteListener(this);
		mCustomSection = new SectionFieldsMap(newPropSection);
		mCustomSectionList.add(mCustomSection);

		// create new CustomSectionControl
        LinearLayout parentLayout = (LinearLayout)mCustomSectionPanel.getParent() ;
        CustomSectionControl nextSectionControl = new CustomSectionControl(parentLayout, mCustomSectionList, mItem);
		Utils.animateExpandView(nextSectionControl, DEFAULT_ANIMATION_DURATION, null);
	}

	private void createNewField(Enumerations.FieldTypeEnum fieldTypeEnum) throws AppInternalError {
		mContentLayout.setVisibility(View.VISIBLE);
		ItemProperty fieldProp;
		AbstractNode editNode;
		
		// The lower-cased label of the chosen type becomes the field's name, e.g. a label
		// "Password" gives "password".
		String propertyName = fieldTypeEnum.getLabelStr().toLowerCase();
		
		switch (fieldTypeEnum){
            case TEXT:
                fieldProp = new ItemProperty("", propertyName, Enumerations.ItemPropertyTypeEnum.TEXT).setAsNewProperty();
                editNode  = new EditNode(mContentLayout,  fieldProp);
                break;
            case PASSWORD:
                fieldProp = new ItemPropertyPassword("", propertyName, Enumerations.ItemPropertyTypeEnum.PWD).setAsNewProperty();
                editNode  = new EditNodePwd(mContentLayout, (ItemPropertyPassword)fieldProp);
                break;
            case EMAIL:
                fieldProp = new ItemProperty("", propertyName, Enumerations.ItemPropertyTypeEnum.EMAIL).setAsNewProperty();
                editNode  = new EditNodeEmail(mContentLayout, fieldProp);
                break;
            case URL:
                fieldProp = new ItemProperty("", propertyName, Enumerations.ItemPropertyTypeEnum.LINK).setAsNewProperty();
                editNode  = new EditNodeUrl(mContentLayout,  fieldProp, null);
                break;
            case PHONE:
                fieldProp = new ItemProperty("", propertyName, Enumerations.ItemPropertyTypeEnum.PHONE).setAsNewProperty();
                editNode  = new EditNodePhone(mContentLayout, fieldProp);
                break;
            case OTP:
                fieldProp = new ItemProperty("", propertyName, Enumerations.ItemPropertyTypeEnum.TOTP).setAsNewProperty();
                editNode  = new EditNodeTotp(mContentLayout, fieldProp);
                break;
            case ADDRESS:
                fieldProp = new ItemPropertyAddress("").setAsNewProperty();
                editNode  = new EditNodeAddress(mContentLayout, (ItemPropertyAddress)fieldProp);
                break;
            case FILE:
                // FILE builds no field here; addFileField finishes it after the picker returns,
                // and nothing happens if the context is not an ItemActivity.
                if(mContext instanceof ItemActivity) {
                    ((ItemActivity)mContext).showFilePicker(this);
                }
                return;
            case DATE:
            case MONTH_YEAR:
                // DATE and MONTH_YEAR share one property class; the flag is true only for DATE.
                fieldProp = new ItemPropertyDate("", propertyName, fieldTypeEnum == Enumerations.FieldTypeEnum.DATE).setAsNewProperty();
                editNode  = new EditNodeDate(mContentLayout,  fieldProp);
                break;
            default:
                return;
			
		}
		
		// The field is recorded in the current section's list before its node expands into view;
		// fields are only offered once a section exists.
		mCustomSection.mFieldPropertyList.add(fieldProp);
		editNode.setEnabled(true);
		editNode.setFocus();
		Utils.animateExpandView(editNode, DEFAULT_ANIMATION_DURATION, null);
	}

	/**
	 * Called back after the file picker; it repeats the steps of createNewField, without the
	 * expand animation.
	 */
	public void addFileField(ItemPropertyFile filePropertyFile){
		mCustomSection.mFieldPropertyList.add(filePropertyFile);
		EditNodeFile editNode  = new EditNodeFile(mContentLayout,  filePropertyFile, mItem);
		editNode.setEnabled(true);
		editNode.setFocus();
	}

	void showCreateFieldDialog(){
		try{
			FragmentActivity activity = (FragmentActivity) getContext();
			// The second argument tells the sheet whether the item's getVaultB5 returns a non-null
			// value.
			AddFieldFrag fragment = new AddFieldFrag(this, mItem.getVaultB5() != null);
			fragment.show(activity.getSupportFragmentManager(), "AddFieldBottomSheet");
		}catch (ClassCastException e){
			LogUtils.logMsg("Can't get Activity here");
		}
	}


	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disabling also removes the control from the layout.
		setVisibility((enabled) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPropertyDeleted(String sectionName) {
		if(mCustomSection != null 
				&& mCustomSection.mPropertySection != null){
			String customSectionName = mCustomSection.mPropertySection.getKey();
			if(!TextUtils.isEmpty(customSectionName))
				if(customSectionName.equals(sectionName)){
					// Fields are flagged as deleted, not removed from the section's list.
					for(ItemProperty fieldProperty : mCustomSection.mFieldPropertyList){
						fieldProperty.setDeleted(true);
					}
				}
		}
		Utils.animateCollapseView(mCustomSectionPanel, DEFAULT_ANIMATION_DURATION, null);
	}

	@Override
	public void onAddFieldItemClick(Enumerations.FieldTypeEnum fieldTypeEnum) {
		try {
			createNewField(fieldTypeEnum);
		} catch (AppInternalError e) {
			// Same handling as the click listener: the error only goes to the app log file.
			Utils.saveAppLogToFile(mContext, "Cannot generate uuid for section: " + Utils.getStacktraceString(e));
		}
	}

	public GenericItem getItem() {
		return mItem;
	}
}
