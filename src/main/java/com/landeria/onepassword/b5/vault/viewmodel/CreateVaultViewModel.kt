/*
 * Drives the create-vault flow. launchDataLoad runs a preflight request on the IO dispatcher,
 * which fills the mandatory and admin group UUID lists and decides whether the admin-managed
 * toggle is shown and what it defaults to. It then fetches each group's attributes into typed
 * group lists and moves status to Ready. sendRequest later generates a content key, encrypts the
 * vault details with it, wraps that key for the user and for each chosen group, and posts the
 * vault. The status LiveData reports each stage, and group lists left empty mean only the user's
 * access record is created.
 */
package com.landeria.onepassword.b5.vault.viewmodel

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.landeria.onepassword.b5.crypto.B5CryptoUtils
import com.landeria.onepassword.b5.dataobj.Account
import com.landeria.onepassword.b5.dataobj.Keyset
import com.landeria.onepassword.b5.sync.command.GetCreateVaultPreflight
import com.landeria.onepassword.b5.sync.command.GetGroupAttrs
import com.landeria.onepassword.b5.sync.command.PostVault
import com.landeria.onepassword.b5.vault.model.AccessorType
import com.landeria.onepassword.b5.vault.model.Group
import com.landeria.onepassword.b5.vault.model.OPVault
import com.landeria.onepassword.b5.vault.model.OPVaultCreateRequest
import com.landeria.onepassword.b5.vault.model.VaultAccessRecord
import com.landeria.onepassword.core.XplatformUtils
import com.landeria.onepassword.support.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jose4j.jwk.PublicJsonWebKey

class CreateVaultViewModel(account: Account) : AbstractVaultViewModel(account) {

    /**
     * Whether admin groups also get access to the new vault; setupGroups reads it at send time, so
     * later toggling by the UI still counts.
     */
    private val _adminManaged = MutableLiveData<Boolean>()
    val adminManaged: LiveData<Boolean>
        get() = _adminManaged
    fun setAdminManaged(value: Boolean) { _adminManaged.value = value }

    /**
     * Set only by the preflight result; false hides the admin toggle.
     */
    private val _adminManageVisible = MutableLiveData<Boolean>()
    val adminManageVisible: LiveData<Boolean>
        get() = _adminManageVisible

    /**
     * Status stays Loading until launchDataLoad moves it to PreFlightCheck.
     */
    init {
        _adminManaged.value = false

        _status.value = Status.Loading()
    }

    //////////////
    // internals
    //////////////
    private var mMandatoryGroupUuids: MutableList<String> = mutableListOf()
    /**
     * Filled from the preflight command and read by getGroupAttrsData.
     */
    private var mAdminGroupUuids: MutableList<String> = mutableListOf()
    /**
     * Group objects are only appended, never cleared, so each getGroupAttrsData call adds to what
     * earlier calls left.
     */
    private val mMandatoryGroups: ArrayList<Group> = ArrayList()
    private val mAdminGroups: ArrayList<Group> = ArrayList()

    /**
     * Rebuilt by setupGroups right before posting.
     */
    private var mFinalGroups: MutableList<Group> = mutableListOf()

    fun launchDataLoad() {
        viewModelScope.launch {
            // pre-flight check
            _status.value = Status.PreFlightCheck()
            val preflightResult = preFlightCheck()
            // Group attributes are fetched only after a successful preflight; on failure
            // preFlightCheck has already set PreflightError.
            if (preflightResult is Success<*>) {
                // group data check
                groupAttributes()
            }
        }
    }

    /**
     * Maps the post result to Finished or Error.
     */
    override suspend fun sendRequest() {
        when (val createResult = postVaultCreateRequest()) {
            is Success<*> -> {
                _status.value = Status.Finished()
            }
            is Failure -> {
                _status.value = Status.Error(createResult)
            }
        }
    }

    /**
     * When first is false the toggle is hidden and forced off, so setupGroups will not add admin
     * groups.
     */
    private fun processPreFlightCheckResult(resultData: Pair<Boolean, Boolean>) {
        if(resultData.first) {
            _adminManageVisible.value = true
            _adminManaged.value = resultData.second
        } else {
            _adminManageVisible.value = false
            _adminManaged.value = false
        }
    }


    suspend fun preFlightCheck(): Result<*> {
        val preflightResult = getPreFlightData()
        when (preflightResult) {
            is Success<*> -> {
                // Unchecked cast; getPreFlightData always returns a Pair<Boolean, Boolean> on
                // success.
                val (enableAdmin, enableAdminDefault) = preflightResult.data as Pair<Boolean, Boolean>
                processPreFlightCheckResult(Pair(enableAdmin, enableAdminDefault))
            }
            is Failure -> {
                _status.value = Status.PreflightError(preflightResult)
            }
        }
        return preflightResult
    }

    suspend fun groupAttributes() {

        when (val groupResult = getGroupAttrsData()) {
            is Success<*> -> {
                _status.value = Status.Ready()
            }
            is Failure -> {
                _status.value = Status.PreflightError(groupResult)
            }
        }
    }
    /**
     * A server error is turned into a thrown Exception so it and any network exception share one
     * catch, which reports the server error code.
     */
    suspend fun getPreFlightData() : Result<Pair<Boolean, Boolean>> = withContext(Dispatchers.IO) {
        val cmd = GetCreateVaultPreflight(getApplication(), mServer, mSession)

        //
        // Exec the cmd
        //
        try {
            cmd.execute(mProgressMonitor)
            if (cmd.hasError()) {
                throw Exception()
            }
            mMandatoryGroupUuids = cmd.getMandatoryGroupUuids()
            mAdminGroupUuids = cmd.getAdminGroupUuids()
        } catch (e: Exception) {
            val error = "PreFlight request failed with code: " + cmd.getServerErrorCode()
            return@withContext Failure(error)
        }

        // Understand response data and decide what to show the user
        var enableAdmin = false
        // Mandatory [a] and admin [b] gives enableAdmin true; empty mandatory gives false even
        // when admin groups exist.
        if (cmd.getMandatoryGroupUuids().isNotEmpty()) {
            enableAdmin = cmd.getAdminGroupUuids().isNotEmpty()
        }
        val enableAdminDefault = cmd.isEnableAdminGroupsByDefault
        return@withContext Success(Pair(enableAdmin, enableAdminDefault))
    }

    suspend fun getGroupAttrsData() : Result<*> = withContext(Dispatchers.IO) {
        // Stops at the first failing group, returning its message; groups fetched before it stay
        // in the lists.
        for(groupUuid in mMandatoryGroupUuids) {
            val result = getGroupData(groupUuid, mMandatoryGroups)
            if(result is Failure) return@withContext Failure(result.drMessage)
        }
        for(groupUuid in mAdminGroupUuids) {
            val result = getGroupData(groupUuid, mAdminGroups)
            if(result is Failure) return@withContext Failure(result.drMessage)
        }

        return@withContext Success(Any())
    }
    suspend fun getGroupData(uuid: String, groupList: ArrayList<Group>) : Result<*> = withContext(Dispatchers.IO){
        // Requests the pubkey attribute, which postVaultCreateRequest needs to wrap the vault key
        // for the group.
        val cmd = GetGroupAttrs(getApplication(), mServer, mSession, uuid, "pubkey")

        // Exec the command
        try {
            cmd.execute(mProgressMonitor)
            if (cmd.hasError()) {
                throw Exception()
            }

            val group = cmd.getGroup()

            // Set the access level by group type
            when(group.type) {
                "R" -> {
                    group.acl = AbstractVaultViewModel.RECOVERY_PERMISSION
                    groupList.add(group)
                }
                "O", "A" -> {
                    group.acl = AbstractVaultViewModel.ADMIN_PERMISSION
                    groupList.add(group)
                }
                else -> return@withContext Failure("Vault Group type not allowed")
            }
        } catch (e: java.lang.Exception) {
            return@withContext Failure("getGroupData request failed with code: " + cmd.getServerErrorCode())
        }
        return@withContext Success(Any())
    }

    suspend fun postVaultCreateRequest() : Result<*> = withContext(Dispatchers.IO){
        try {
            val uuid = Utils.getShortUuid()
            // A fresh AES-256-GCM key per vault; the vault JSON is encrypted under it, tagged with
            // its key id.
            val ck = B5CryptoUtils.generateA256GCMKey()
            // An empty image id is sent as null.
            val imageId: String? = if (!TextUtils.isEmpty(mImageId)) mImageId else null
            val vault = OPVault(uuid, "U", _vaultName.value!!, _vaultDescription.value, imageId)
            val vaultItemJson = XplatformUtils.vaultToJSON(vault)
            val vaultItemJwe = B5CryptoUtils.encryptAes256GcmJwe(vaultItemJson, ck?.getKey()?.encoded, ck.keyId)

            // Picks the first keyset that is decrypted and holds a private JWK; its serial number
            // is stored on every access record.
            var selKeyset: Keyset? = null
            for (keyset in account.getKeysets()) {
                if (keyset.isDecrypted && keyset.getJsonWebKeyPrivate() != null) {
                    selKeyset = keyset
                    break
                }
            }
            if (selKeyset != null) {

                // Add user access record
                val jwkKey = selKeyset.getJsonWebKeyPrivate()
                val userAccessRecords: ArrayList<VaultAccessRecord> = ArrayList()
                // Int.MAX_VALUE sets every permission bit below the sign bit for the creator; the
                // content key JSON is encrypted with the keyset's key.
                var perm = VaultAccessRecord(uuid, AccessorType.user, account.mUserUuid, Int.MAX_VALUE, 0, selKeyset.mSn, jwkKey.keyId, B5CryptoUtils.encryptWithPublicKey(jwkKey, ck.toJson()))
                userAccessRecords.add(perm)
                // Runs here so the admin toggle's value at send time decides which groups are
                // included.
                setupGroups()

                // Add group access records
                for (group in mFinalGroups!!) {
                    // Each group's pubKey is parsed as a public JWK whose key id is recorded and
                    // whose key encrypts the content key.
                    val key = PublicJsonWebKey.Factory.newPublicJwk(group.pubKey.toString())
                    perm = VaultAccessRecord(uuid, AccessorType.group, group.uuid,
                        group.acl.toInt(), 0, selKeyset.mSn, key.keyId, B5CryptoUtils.encryptWithPublicKey(key, ck.toJson())
                    )
                    userAccessRecords.add(perm)
                }
                // The type string matches the one passed to OPVault.
                val vaultCreateRequest = OPVaultCreateRequest(uuid, "U", vaultItemJwe, userAccessRecords)

                val cmd = PostVault(getApplication(), mServer, mSession, vaultCreateRequest)

                // Exec the command
                try {
                    cmd.execute(mProgressMonitor)
                    if (cmd.hasError()) {
                        throw Exception()
                    }
                } catch (e: Exception) {
                    val msg = "Create vault request failed with code: " + cmd.getServerErrorCode()
                    return@withContext Failure(msg)
                }
            } else {
                // Without a usable keyset no request is sent.
                return@withContext Failure("No KeySet found")
            }
        } catch (tr: Exception) {
           // Exceptions other than the command failure propagate to the caller of sendRequest.
           throw tr
        }
        return@withContext Success(Any())
    }

    /**
     * Mandatory [m] with admin [x] gives [m, x] when adminManaged is true and [m] otherwise.
     */
    fun setupGroups() {
        mFinalGroups = ArrayList<Group>()
        mFinalGroups!!.addAll(mMandatoryGroups)
        if (_adminManaged.value == true && mAdminGroups.isNotEmpty()) {
            mFinalGroups!!.addAll(mAdminGroups)
        }
    }


 }
