package com.talterel.nexora20.jobs

import android.content.Context
import android.net.Uri
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.data.AbstractDataBuffer
import com.google.android.gms.common.data.DataHolder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataItemBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.talterel.nexora20.Seed
import com.talterel.nexora20.StubBackend
import com.talterel.nexora20.appRule
import com.talterel.nexora20.check
import com.talterel.nexora20.drawer
import com.talterel.nexora20.settle
import com.talterel.nexora20.signInAsBd
import com.talterel.nexora20.tap
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/** Issue "Pair a smart watch": BD's Settings → App customization → Smart Watch connects, updates and disconnects a watch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [BdWatchJobsTest.PairedWatch::class, BdWatchJobsTest.KeptItems::class,
    BdWatchJobsTest.KeptItemBuffer::class], instrumentedPackages = ["com.google.android.gms.wearable.Wearable",
    "com.google.android.gms.wearable.DataItemBuffer", "com.google.android.gms.common.data.AbstractDataBuffer"])
class BdWatchJobsTest {
    @get:Rule
    val app = appRule()

    /**
     * Stands in for Play services' Wearable API (there is neither Play services nor a watch here) with [watch], a
     * watch paired with this phone, or none near when null. Its clients keep the Data Layer in memory as the
     * paired watch would: the connected nodes are [watch]; a data item put is kept under its path (its DataMap
     * bytes, no assets: the app sends none) and read back or deleted by path; a message sent to [watch]'s node is
     * kept in [received] as (node id, path).
     */
    @Implements(Wearable::class)
    class PairedWatch {
        companion object {
            var watch: Node? = null
            val items = ConcurrentHashMap<String, DataItem>()
            val received = CopyOnWriteArrayList<Pair<String, String>>()
            private val phone = node("phone-node", "This phone")

            fun node(id: String, name: String) = object : Node {
                override fun getId() = id
                override fun getDisplayName() = name
                override fun isNearby() = true
            }

            private fun <T> none(): Task<T> = Tasks.forException(UnsupportedOperationException("not used by the app"))

            /** The items kept under [uri]'s path, from any node (host "*") or from the node it names. */
            private fun under(uri: Uri) = items.values.filter { it.uri.path == uri.path && (uri.host == "*" || uri.host == it.uri.host) }

            /** [list] handed back as Play services does, in a DataItemBuffer (with no DataHolder: see [KeptItems]). */
            private fun buffer(list: List<DataItem>): DataItemBuffer = DataItemBuffer::class.java.getConstructor(DataHolder::class.java)
                .newInstance(null).also { Shadow.extract<KeptItems>(it).items = list }

            @JvmStatic @Implementation
            fun getNodeClient(context: Context): NodeClient = object : NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
                override fun getConnectedNodes(): Task<List<Node>> = Tasks.forResult(listOfNotNull(watch))
                override fun getLocalNode(): Task<Node> = Tasks.forResult(phone)
                override fun getCompanionPackageForNode(nodeId: String): Task<String> = none()
                override fun getNodeId(address: String): Task<String> = none()
            }

            @JvmStatic @Implementation
            fun getDataClient(context: Context): DataClient = object : DataClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
                override fun putDataItem(request: PutDataRequest): Task<DataItem> =
                    Tasks.forResult(Item(Uri.Builder().scheme("wear").authority(phone.id).path(request.uri.path).build(), request.data)
                        .also { items[request.uri.path!!] = it })
                override fun getDataItem(uri: Uri): Task<DataItem> = Tasks.forResult<DataItem>(under(uri).firstOrNull())
                override fun getDataItems(): Task<DataItemBuffer> = Tasks.forResult(buffer(items.values.toList()))
                override fun getDataItems(uri: Uri): Task<DataItemBuffer> = Tasks.forResult(buffer(under(uri)))
                override fun getDataItems(uri: Uri, filter: Int): Task<DataItemBuffer> = none()
                override fun deleteDataItems(uri: Uri): Task<Int> = Tasks.forResult(under(uri).count { items.remove(it.uri.path) != null })
                override fun deleteDataItems(uri: Uri, filter: Int): Task<Int> = none()
                override fun getFdForAsset(asset: Asset): Task<GetFdForAssetResponse> = none()
                override fun getFdForAsset(asset: DataItemAsset): Task<GetFdForAssetResponse> = none()
                override fun addListener(listener: OnDataChangedListener): Task<Void> = none()
                override fun addListener(listener: OnDataChangedListener, uri: Uri, filter: Int): Task<Void> = none()
                override fun removeListener(listener: OnDataChangedListener): Task<Boolean> = none()
            }

            @JvmStatic @Implementation
            fun getMessageClient(context: Context): MessageClient = object : MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
                override fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> =
                    if (nodeId != watch?.id) Tasks.forException(IllegalStateException("node $nodeId is not connected"))
                    else Tasks.forResult(received.apply { add(nodeId to path) }.size)
                override fun sendRequest(nodeId: String, path: String, data: ByteArray?): Task<ByteArray> = none()
                override fun addListener(listener: OnMessageReceivedListener): Task<Void> = none()
                override fun addListener(listener: OnMessageReceivedListener, uri: Uri, filter: Int): Task<Void> = none()
                override fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> = none()
                override fun addRpcService(service: RpcService, path: String): Task<Void> = none()
                override fun addRpcService(service: RpcService, path: String, nodeId: String): Task<Void> = none()
                override fun removeRpcService(service: RpcService): Task<Boolean> = none()
            }
        }
    }

    /**
     * A data buffer holds its items in a DataHolder, whose bytecode the JVM's verifier refuses (it is made for the
     * phone's runtime): the buffers [PairedWatch] hands back hold its kept items in this shadow instead.
     */
    @Implements(AbstractDataBuffer::class)
    open class KeptItems {
        var items: List<DataItem> = emptyList()

        @Implementation
        fun iterator(): MutableIterator<DataItem> = items.toMutableList().iterator()
    }

    @Implements(DataItemBuffer::class)
    class KeptItemBuffer : KeptItems() {
        @Implementation
        fun __constructor__(holder: DataHolder?) = Unit
    }

    private class Item(private val uri: Uri, private var data: ByteArray?) : DataItem {
        override fun getUri() = uri
        override fun getData() = data
        override fun setData(data: ByteArray?): DataItem = apply { this.data = data }
        override fun getAssets(): Map<String, DataItemAsset> = emptyMap()
        override fun freeze(): DataItem = this
        override fun isDataValid() = true
    }

    private val log = File("target/stub-backend.log")

    @Before
    fun signInAsBd() {
        PairedWatch.items.clear()
        PairedWatch.received.clear()
        app.signInAsBd()
    }

    private fun openWatchPane() {
        app.drawer("Settings")
        app.tap("App customization")
        app.settle(2_000)
    }

    @Test
    fun aPairedWatchIsConnectedUpdatedAndDisconnected() {
        PairedWatch.watch = PairedWatch.node("watch-node-7", "Field Watch 7")
        val logFrom = log.readLines().size
        openWatchPane()
        app.check("Not connected · Field Watch 7 found")
        app.tap("Connect watch")
        app.check("Connected to Field Watch 7. Open NEXORA on the watch.")
        app.check("Connected · Field Watch 7")
        val put = DataMapItem.fromDataItem(PairedWatch.items.getValue("/nexora/watch")).dataMap
        assertTrue(put.toString(), put.getString("watch_key")!!.matches(Regex("[\\w-]{24}")))   // 18 random bytes of the stand-in
        assertEquals(StubBackend.baseUrl, put.getString("base_url"))
        assertEquals(Seed.BD, put.getString("username"))
        app.tap("Update watch app")
        app.check("Update sent to Field Watch 7. Tap Install on the watch.")
        assertEquals(listOf("watch-node-7" to "/nexora/watch/update"), PairedWatch.received)
        // With the server out of reach the key is not revoked: the watch stays connected.
        System.setProperty("nexora.baseUrl", "http://127.0.0.1:1")
        app.tap("Disconnect")
        app.check("Failed: ")
        app.check("Connected · Field Watch 7")
        System.setProperty("nexora.baseUrl", StubBackend.baseUrl)
        app.tap("Disconnect")
        app.check("Watch disconnected. Its key no longer works.")
        app.check("Not connected · Field Watch 7 found")
        assertTrue(PairedWatch.items.isEmpty())
        assertEquals(listOf("POST", "DELETE").map { "127.0.0.1 \"$it /api/v1/watch/pair HTTP/1.1\" 200 -" },   // as the stand-in logged them
            log.readLines().drop(logFrom).filter { "watch/pair" in it })
    }

    @Test
    fun withNoWatchNearTheKeyIsKeptForTheWatch() {
        PairedWatch.watch = null
        openWatchPane()
        app.check("Not connected · no watch nearby")
        app.tap("Connect watch")
        app.check("Key saved. No watch is connected right now — it will reach the watch when it connects.")
        app.check("Connected · watch not nearby right now")
    }
}
