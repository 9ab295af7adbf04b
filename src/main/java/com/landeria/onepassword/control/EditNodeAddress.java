/*
 * Edits an address as a header row plus one child node per address part, all added to the same
 * parent panel. The country part uses a country list picker and the other parts use plain
 * `EditNode` rows. `setEnabled` toggles the header and all parts together, and hides parts that
 * are empty while viewing.
 */
package com.landeria.onepassword.control;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.ItemPropertyAddress;
import com.landeria.onepassword.support.TypedArrayHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditNodeAddress extends AbstractNode {
  // Controls for the parts of the address composite
  private List<AbstractNode> mPropertyControls;
  private View mDataEditPanel;

  public EditNodeAddress(LinearLayout parentPanel, ItemPropertyAddress sectionField) {
    super(parentPanel, R.layout.select_entry_edit, sectionField);
    mDataEditPanel = findViewById(R.id.dataFrame);

    // Set label text
    mLabelView.setText(mContext.getString(R.string.lbl_Address).toLowerCase(Locale.getDefault()));
    mPropertyControls = new ArrayList<AbstractNode>();

    boolean first = true;

    for (ItemProperty addrPart : sectionField.getAddressPropertyList()) {
      AbstractNode ctr;

      if (addrPart.getType() == Enumerations.ItemPropertyTypeEnum.COUNTRY)
        ctr = new ListNodeView(parentPanel, R.string.SelectCountryMsg,
            TypedArrayHash.getTypeArrayValues(R.array.countriesArr, mContext),
            null, R.string.UnknownGenericLbl, addrPart);
      else {
        ctr = new EditNode(parentPanel, addrPart);
      }

      if (first) {
        // Only the first part loses its top padding, so it sits flush beneath the address label.
        View dataPanel = ctr.findViewById(R.id.dataPanel);
        dataPanel.setPadding(dataPanel.getPaddingLeft(), 0, dataPanel.getPaddingRight(), dataPanel.getPaddingBottom());
        first = false;
      }

      mPropertyControls.add(ctr);
    }

    // Nodes start in view mode, which hides the header row and any empty parts.
    setEnabled(false);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    if (enabled) {
      setVisibility(View.VISIBLE);

      // While editing, only the header label of this row is shown; its own edit frame and
      // delimiter stay hidden because the parts hold the data.
      mDataEditPanel.setVisibility(View.GONE);
      mDelimiter.setVisibility(View.GONE);
    }
    else
      setVisibility(View.GONE);

    for (AbstractNode ctr : mPropertyControls) {
      ctr.setEnabled(enabled);
      // While viewing, parts with an empty value are hidden; while editing, every part is shown.
      ctr.setVisibility(!enabled && TextUtils.isEmpty(ctr.getItemProperty().getValue()) ? View.GONE : View.VISIBLE);
    }

  }

}
