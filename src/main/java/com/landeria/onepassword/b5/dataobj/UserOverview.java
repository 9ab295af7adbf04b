package com.landeria.onepassword.b5.dataobj;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Row of user_overview. Every answer here comes from the single 64-bit mask mAccountPermissions:
 * bits 0 to 4 hold group membership, bits 8 and up hold permissions, and each belongsTo or can
 * method tests one bit of it.
 */
@Entity
@Table(name = "user_overview")
public class UserOverview {
    /*
     SUSPENDTEAM       = 1 << 28                                 allow to suspend team
     CHANGETEAMDOMAIN  = 1 << 27                                 allow to change team domain
     CHANGETEAMSETTINGS= 1 << 25                                 allow to change team settings
     VIEWTEAMSETTINGS  = 1 << 24                                 allow to view team settings
     MANAGEGROUPS      = 1 << 23                                 allow to manage groups
     MANAGEVAULTS      = 1 << 21                                 allow to manage vaults
     DELETEVAULT       = 1 << 20                                 allow to delete vaults
     ADDVAULT          = 1 << 19                                 allow to create (add) vaults
     DELETEPERSON      = 1 << 16                                 allow to delete people
     SUSPENDPERSON     = 1 << 15                                 allow to suspend people
     CHANGEPERSONNAME  = 1 << 14                                 allow to change person name
    ADDPERSON         = 1 << 13                                 allow to invite (add) people
     VIEWPEOPLE        = 1 << 12                                 allow to view (list) people
     VIEWACTIVITIES    = 1 << 10                                 allow to view activities
     REVOVER           = 1 << 8                                  allow to recover people

    PLACEHOLDER1      = 1 << 11 = 2048
    PLACEHOLDER2      = 1 << 32 = 4294967296
    PLACEHOLDER3      = 1 << 33 = 8589934592
    PLACEHOLDER4      = 1 << 34 = 17179869184
    PLACEHOLDER5      = 1 << 35 = 34359738368

     VIEWVAULTS              = 1 << 17,                           allow to view (list) vault
     ADDVAULT                = 1 << 19,                           allow to create (add) vault
     DELETEVAULT             = 1 << 20,                           allow to delete vault
     MANAGEVAULTS            = 1 << 21,                           allow to manage vault
     VIEWBILLING             = 1 << 30,                           allow to view billing
     MANAGEBILLING           = 1 << 31,                           allow to manage billing
     VIEWGROUPS              = 1 << 22,                           allow to view groups
     VIEWTEAMSETTINGS        = 1 << 24,                          allow to view team settings
     CHANGETEAMSETTINGS      = 1 << 25,                          allow to change team settings
     CHANGETEAMATTRS         = 1 << 26,                          allow to change team attrs
     CHANGETEAMDOMAIN        = 1 << 27,                          allow to change team domain
     SUSPENDTEAM             = 1 << 28,                          allow to suspend team
     DELETETEAM              = 1 << 29,                          allow to delete team
     VIEWBACKOFFICE             = 1 << 44,                          allow to view team entry in the back office.
     ADVANCEDBACKOFFICE      = 1 << 45,                          allow to advanced view  in the back office.
     UPDATEBACKOFFICE        = 1 << 46,                          allow to update in the back office.
     CHANGEDOMAINBACKOFFICE  = 1 << 47,                          allow to change domain in the back office.
     SUSPENDTEAMBACKOFFICE   = 1 << 48,                          allow to suspend team in the back office.
     DELETETEAMBACKOFFICE    = 1 << 49,                         allow to delete team in the back office.
    CHANGETEAMTYPEBACKOFFICE= 1 << 50
     */
    private static final long PERMISSION_PLACEHOLDER1 = 0x800l;

    /**
     * Bits 32 and above need the l suffix; without it these literals are out of int range and do
     * not compile.
     */
    private static final long PERMISSION_PLACEHOLDER2 = 0x100000000l;
    private static final long PERMISSION_PLACEHOLDER3 = 0x200000000l;
    private static final long PERMISSION_PLACEHOLDER4 = 0x400000000l;
    private static final long PERMISSION_PLACEHOLDER5 = 0x800000000l;

    /**
     * Each constant is a single bit, e.g. 0x100 = 1 << 8 = 256. Keep them single-bit:
     * hasPermission is true when any requested bit is set, so a multi-bit constant would mean any
     * of them, not all.
     */
    private static final long PERMISSION_RECOVER                = 0x100l;
    private static final long PERMISSION_VIEWADMINCONSOLE       = 0x200l;
    private static final long PERMISSION_VIEWACTIVITIES         = 0x400l;
    private static final long PERMISSION_VIEWPEOPLE             = 0x1000l;
    private static final long PERMISSION_ADDPERSON              = 0x2000l;
    private static final long PERMISSION_CHANGEPERSONNAME       = 0x4000l;
    private static final long PERMISSION_SUSPENDPERSON          = 0x8000l;
    private static final long PERMISSION_DELETEPERSON           = 0x10000l;

    private static final long PERMISSION_VIEWVAULTS             = 0x20000l;
    private static final long PERMISSION_USEPERSONALVAULT       = 0x40000l;
    private static final long PERMISSION_ADDVAULT               = 0x80000l;
    private static final long PERMISSION_DELETEVAULT            = 0x100000l;
    private static final long PERMISSION_MANAGEVAULTS           = 0x200000l;
    private static final long PERMISSION_VIEWGROUPS             = 0x400000l;
    private static final long PERMISSION_MANAGEGROUPS           = 0x800000l;
    private static final long PERMISSION_VIEWTEAMSETTINGS       = 0x1000000l;
    private static final long PERMISSION_CHANGETEAMSETTINGS     = 0x2000000l;
    private static final long PERMISSION_CHANGETEAMATTRS        = 0x4000000l;
    private static final long PERMISSION_CHANGETEAMDOMAIN       = 0x8000000l;
    private static final long PERMISSION_SUSPENDTEAM            = 0x10000000l;
    private static final long PERMISSION_DELETETEAM             = 0x20000000l;
    private static final long PERMISSION_VIEWBILLING            = 0x40000000l;
    /**
     * 0x80000000 is 1 << 31 = 2147483648. The l suffix keeps it a positive long with only bit 31
     * set; as an int literal it would sign-extend when widened and also set bits 32 to 63.
     */
    private static final long PERMISSION_MANAGEBILLING          = 0x80000000l;

    /**
     * Back-office bits start at 1 << 44, i.e. 0x100000000000 = 17592186044416; bits 36 to 43 are
     * not assigned in this class.
     */
    private static final long PERMISSION_VIEWBACKOFFICE         = 0x100000000000l;
    private static final long PERMISSION_BACKOFFICEADVANCED     = 0x200000000000l;
    private static final long PERMISSION_BACKOFFICEUPDATE       = 0x400000000000l;
    private static final long PERMISSION_BACKOFFICECHANGEDOMAIN = 0x800000000000l;
    private static final long PERMISSION_BACKOFFICESUSPENDTEAM  = 0x1000000000000l;
    private static final long PERMISSION_BACKOFFICEDELETETEAM   = 0x2000000000000l;
    /**
     * Highest bit used here is 1 << 50. Any new bit must stay below 63 so the > 0 test in
     * hasPermission keeps working.
     */
    private static final long PERMISSION_BACKOFFICECHANGETEAMTYPE   = 0x4000000000000l;

    /**
     * Group membership shares the same mask in the low bits 0 to 4, below the first permission bit
     * at 1 << 8. For example, a mask of 0x6 means the owners and admins groups.
     */
    private static final long PERMISSION_BELONGSTOTEAMMEMBERSGROUP = 0x1l;
    private static final long PERMISSION_BELONGSTOOWNERSGROUP      = 0x2l;
    private static final long PERMISSION_BELONGSTOADMINSGROUP      = 0x4l;
    private static final long PERMISSION_BELONGSTORECOVERYGROUP    = 0x8l;
    private static final long PERMISSION_BELONGSTOUSERDEFINEDGROUP = 0x10l;


    @Id
    @Column(name = "id")
    public long mId;

    @Column(name = "account_id")
    public long mAccountId;
    @Column(name = "account_permissions")
    public long mAccountPermissions;

    /**
     * Debug text with the raw mask in decimal, the five group bits and part of the can checks; the
     * add-person, vault management, group, team and back-office bits are not printed.
     */
    public String printInfo() {
        String out = "\n\n---UserOverview id:" + mId + " acctId:"+mAccountId + " ---";
        out += "\nPermissions:"+mAccountPermissions;
        out += "\n\n--Belongs to--";
        out += "\nTeamMembersGroup:"+(belongsToTeamMembersGroup() ? "T" : "F");
        out += "\nOwnersGroup:"+(belongsToOwnersGroup() ? "T" : "F");
        out += "\nAdminsGroup:"+(belongsToAdminsGroup() ? "T" : "F");
        out += "\nRecoveryGroup:"+(belongsToRecoveryGroup() ? "T" : "F");
        out += "\nUserDefinedGroup:"+(belongsToUserDefinedGroup() ? "T" : "F");

        out += "\n\n--Can--";
        out += "\nRecover:"+(canRecover() ? "T" : "F");
        out += "\nViewAdminConsole:"+(canViewAdminConsole() ? "T" : "F");
        out += "\nViewActivities:"+(canViewActivities() ? "T" : "F");
        out += "\nViewPeople:"+(canViewPeople() ? "T" : "F");
        out += "\nChangePersonName:"+(canChangePersonName() ? "T" : "F");
        out += "\nSuspendPerson:"+(canSuspendPerson() ? "T" : "F");
        out += "\nDeletePerson:"+(canDeletePerson() ? "T" : "F");
        out += "\nViewVaults:"+(canViewVaults() ? "T" : "F");
        out += "\nUsePersonalVault:"+(canUsePersonalVault() ? "T" : "F");
        out += "\nViewBilling:"+(canViewBilling() ? "T" : "F");
        out += "\nChangeManageBilling:"+(canManageBilling() ? "T" : "F");
        out += "\n----\n";
        return out;
    }

    /** Group membership **/
    public boolean belongsToTeamMembersGroup() {
        return hasPermission(PERMISSION_BELONGSTOTEAMMEMBERSGROUP);
    }
    public boolean belongsToOwnersGroup() {
        return hasPermission(PERMISSION_BELONGSTOOWNERSGROUP);
    }
    public boolean belongsToAdminsGroup() {
        return hasPermission(PERMISSION_BELONGSTOADMINSGROUP);
    }
    public boolean belongsToRecoveryGroup() {
        return hasPermission(PERMISSION_BELONGSTORECOVERYGROUP);
    }
    public boolean belongsToUserDefinedGroup() {
        return hasPermission(PERMISSION_BELONGSTOUSERDEFINEDGROUP);
    }
    /** Can Recover*/
    public boolean canRecover() {
        return hasPermission(PERMISSION_RECOVER);
    }
    /** Can ViewAdminconsole */
    public boolean canViewAdminConsole() {
        return hasPermission(PERMISSION_VIEWADMINCONSOLE);
    }
    /** Can ViewActivities */
    public boolean canViewActivities() {
        return hasPermission(PERMISSION_VIEWACTIVITIES);
    }
    /** Can ViewPeople */
    public boolean canViewPeople() {
        return hasPermission(PERMISSION_VIEWPEOPLE);
    }
    /** Can AddPerson */
    public boolean canAddPerson() {
        return hasPermission(PERMISSION_ADDPERSON);
    }
    /** Can ChangePersonName */
    public boolean canChangePersonName() {
        return hasPermission(PERMISSION_CHANGEPERSONNAME);
    }
    /** Can SuspendPerson */
    public boolean canSuspendPerson() {
        return hasPermission(PERMISSION_SUSPENDPERSON);
    }
    /** Can DeletePerson */
    public boolean canDeletePerson() {
        return hasPermission(PERMISSION_DELETEPERSON);
    }
    /** Can ViewVaults */
    public boolean canViewVaults() {
        return hasPermission(PERMISSION_VIEWVAULTS);
    }
    /** Can UsePersonalVault */
    public boolean canUsePersonalVault() {
        return hasPermission(PERMISSION_USEPERSONALVAULT);
    }
    /** Can AddVault */
    public boolean canAddVault() {
        return hasPermission(PERMISSION_ADDVAULT);
    }
    /** Can DeleteVault */
    public boolean canDeleteVault() {
        return hasPermission(PERMISSION_DELETEVAULT);
    }
    /** Can ManageVaults */
    public boolean canManageVaults() {
        return hasPermission(PERMISSION_MANAGEVAULTS);
    }
    /** Can ViewGroups */
    public boolean canViewGroups() {
        return hasPermission(PERMISSION_VIEWGROUPS);
    }
    /** Can ManageGroups */
    public boolean canManageGroups() {
        return hasPermission(PERMISSION_MANAGEGROUPS);
    }
    /** Can ViewTeamSettings */
    public boolean canViewTeamSettings() {
        return hasPermission(PERMISSION_VIEWTEAMSETTINGS);
    }
    /** Can ChangeTeamSettings */
    public boolean canChangeTeamSettings() {
        return hasPermission(PERMISSION_CHANGETEAMSETTINGS);
    }
    /** Can ChangeTeamAttrs */
    public boolean canChangeTeamAttrs() {
        return hasPermission(PERMISSION_CHANGETEAMATTRS);
    }
    /** Can ChangeTeamDomain */
    public boolean canChangeTeamDomain() {
        return hasPermission(PERMISSION_CHANGETEAMDOMAIN);
    }
    /** Can SuspendTeam */
    public boolean canSuspendTeam() {
        return hasPermission(PERMISSION_SUSPENDTEAM);
    }
    /** Can DeleteTeam */
    public boolean canDeleteTeam() {
        return hasPermission(PERMISSION_DELETETEAM);
    }
    /** Can ViewBilling */
    public boolean canViewBilling() {
        return hasPermission(PERMISSION_VIEWBILLING);
    }
    /** Can ManageBilling */
    public boolean canManageBilling() {
        return hasPermission(PERMISSION_MANAGEBILLING);
    }
    /** Can ViewBackoffice */
    public boolean canViewBackoffice() {
        return hasPermission(PERMISSION_VIEWBACKOFFICE);
    }
    /** Can AdvancedBackoffice */
    public boolean canAdvancedBackoffice() {
        return hasPermission(PERMISSION_BACKOFFICEADVANCED);
    }
    /** Can UpdateBackoffice */
    public boolean canUpdateBackoffice() {
        return hasPermission(PERMISSION_BACKOFFICEUPDATE);
    }
    /** Can ChangeDomainBackoffice */
    public boolean canChangeDomainBackoffice() {
        return hasPermission(PERMISSION_BACKOFFICECHANGEDOMAIN);
    }
    /** Can SuspendTeamBackoffice */
    public boolean canSuspendTeamBackoffice() {
        return hasPermission(PERMISSION_BACKOFFICESUSPENDTEAM);
    }
    /** Can DeleteTeamBackoffice */
    public boolean canDeleteTeamBackoffice() {
        return hasPermission(PERMISSION_BACKOFFICEDELETETEAM);
    }
    /** Can ChangeTeamTypeBackoffice */
    public boolean canChangeTeamTypeBackoffice() {
        return hasPermission(PERMISSION_BACKOFFICECHANGETEAMTYPE);
    }

    /**
     * True when any requested bit is set in the mask. Example: requested 0x2000 with mask 0x3000
     * gives 0x2000, which is > 0, so true; with mask 0x1000 the AND is 0, so false. The > 0 test
     * relies on bit 63 never being requested, since that AND would be negative.
     */
    private boolean hasPermission(long requested) {
        return ((requested & mAccountPermissions) > 0);
    }

}
