package com.lorvaria.arbol

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Compose lambda holders for the Screens screen and their getters. The lambdas
// declared here are the backup and restore button and field labels.
internal object `ComposableSingletons$ScreensKt` {
    private val _lambda2090950744: @Composable () -> Unit = {
        Text("Contraseña (mínimo 6 caracteres)")
    }

    /**
     * This label says confirmation applies to creating a new backup. It should stay distinct from
     * the first password label so the two fields read differently.
     */
    private val _lambda1427623937: @Composable () -> Unit = {
        Text("Confirmar contraseña para un respaldo nuevo")
    }

    /**
     * The RowScope receiver matches a Row-content slot such as Material3 Button content, which is
     * typed `RowScope.() -> Unit`. A plain `() -> Unit` would not fit that parameter.
     */
    private val _lambda687580672: @Composable RowScope.() -> Unit = {
        Text(
            text = "Guardar respaldo"
        )
    }
    private val _lambda1408715689: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abrir respaldo para restaurar"
        )
    }
    /**
     * The disable and enable labels for the weekly backup are separate instances, so the caller
     * picks one per state. Each keeps its own stable identity when the state flips.
     */
    private val _lambdaNeg1091037074: @Composable RowScope.() -> Unit = {
        Text(
            text = "Desactivar respaldo semanal"
        )
    }
    private val _lambda1673981061: @Composable RowScope.() -> Unit = {
        Text(
            text = "Elegir carpeta y activar respaldo semanal"
        )
    }
    /**
     * This final label for a full restore is separate from the open-backup label above. Choosing a
     * file and confirming the restore therefore show different text.
     */
    private val _lambdaNeg303597809: @Composable RowScope.() -> Unit = {
        Text(
            text = "Confirmar restauración completa"
        )
    }
    /**
     * Each getter returns a field stored once in this object, never a new lambda, so every call
     * gives back the same instance. Compose compares slot arguments by equality, so a call site
     * that passes one of these sees an unchanged argument on each recomposition and can skip it.
     */
    internal val `lambda$_1009591580`: @Composable RowScope.() -> Unit get() = _lambdaNeg1009591580
    internal val `lambda$_1016366132`: @Composable RowScope.() -> Unit get() = _lambdaNeg1016366132
    internal val `lambda$_1022455912`: @Composable () -> Unit get() = _lambdaNeg1022455912
    internal val `lambda$_1043573912`: @Composable ColumnScope.() -> Unit get() = _lambdaNeg1043573912
    internal val `lambda$_1091037074`: @Composable RowScope.() -> Unit get() = _lambdaNeg1091037074
    internal val `lambda$_1102109389`: @Composable () -> Unit get() = _lambdaNeg1102109389
    internal val `lambda$_115782709`: @Composable RowScope.() -> Unit get() = _lambdaNeg115782709
    internal val `lambda$_1179770841`: @Composable () -> Unit get() = _lambdaNeg1179770841
    internal val `lambda$_1200330302`: @Composable () -> Unit get() = _lambdaNeg1200330302
    internal val `lambda$_1319423521`: @Composable ColumnScope.() -> Unit get() = _lambdaNeg1319423521
    internal val `lambda$_1341092215`: @Composable () -> Unit get() = _lambdaNeg1341092215
    internal val `lambda$_135049439`: @Composable () -> Unit get() = _lambdaNeg135049439
    internal val `lambda$_1402435071`: @Composable RowScope.() -> Unit get() = _lambdaNeg1402435071
    internal val `lambda$_1434885400`: @Composable () -> Unit get() = _lambdaNeg1434885400
    internal val `lambda$_1445778057`: @Composable () -> Unit get() = _lambdaNeg1445778057
    internal val `lambda$_1451886138`: @Composable RowScope.() -> Unit get() = _lambdaNeg1451886138
    internal val `lambda$_1525673999`: @Composable () -> Unit get() = _lambdaNeg1525673999
    internal val `lambda$_1555165374`: @Composable () -> Unit get() = _lambdaNeg1555165374
    internal val `lambda$_156982303`: @Composable () -> Unit get() = _lambdaNeg156982303
    internal val `lambda$_1607328032`: @Composable () -> Unit get() = _lambdaNeg1607328032
    internal val `lambda$_1627598689`: @Composable () -> Unit get() = _lambdaNeg1627598689
    internal val `lambda$_1648489896`: @Composable RowScope.() -> Unit get() = _lambdaNeg1648489896
    internal val `lambda$_1667004128`: @Composable () -> Unit get() = _lambdaNeg1667004128
    internal val `lambda$_1692298415`: @Composable () -> Unit get() = _lambdaNeg1692298415
    internal val `lambda$_1740070`: @Composable RowScope.() -> Unit get() = _lambdaNeg1740070
    internal val `lambda$_1784431550`: @Composable RowScope.() -> Unit get() = _lambdaNeg1784431550
    internal val `lambda$_1798779645`: @Composable RowScope.() -> Unit get() = _lambdaNeg1798779645
    internal val `lambda$_1803508357`: @Composable RowScope.() -> Unit get() = _lambdaNeg1803508357
    internal val `lambda$_1810819579`: @Composable () -> Unit get() = _lambdaNeg1810819579
    internal val `lambda$_1816122111`: @Composable RowScope.() -> Unit get() = _lambdaNeg1816122111
    internal val `lambda$_1824480703`: @Composable () -> Unit get() = _lambdaNeg1824480703
    internal val `lambda$_1859611420`: @Composable RowScope.() -> Unit get() = _lambdaNeg1859611420
    internal val `lambda$_1876915580`: @Composable () -> Unit get() = _lambdaNeg1876915580
    internal val `lambda$_1881498628`: @Composable RowScope.() -> Unit get() = _lambdaNeg1881498628
    internal val `lambda$_1919967392`: @Composable () -> Unit get() = _lambdaNeg1919967392
    internal val `lambda$_1948632641`: @Composable RowScope.() -> Unit get() = _lambdaNeg1948632641
    internal val `lambda$_195676456`: @Composable () -> Unit get() = _lambdaNeg195676456
    internal val `lambda$_1959488899`: @Composable RowScope.() -> Unit get() = _lambdaNeg1959488899
    internal val `lambda$_1976038149`: @Composable RowScope.() -> Unit get() = _lambdaNeg1976038149
    internal val `lambda$_1992315644`: @Composable RowScope.() -> Unit get() = _lambdaNeg1992315644
    internal val `lambda$_2048966503`: @Composable RowScope.() -> Unit get() = _lambdaNeg2048966503
    internal val `lambda$_222419780`: @Composable RowScope.() -> Unit get() = _lambdaNeg222419780
    internal val `lambda$_22649758`: @Composable RowScope.() -> Unit get() = _lambdaNeg22649758
    internal val `lambda$_241167202`: @Composable RowScope.() -> Unit get() = _lambdaNeg241167202
    internal val `lambda$_303597809`: @Composable RowScope.() -> Unit get() = _lambdaNeg303597809
    internal val `lambda$_378400322`: @Composable RowScope.() -> Unit get() = _lambdaNeg378400322
    internal val `lambda$_421939861`: @Composable () -> Unit get() = _lambdaNeg421939861
    internal val `lambda$_526854170`: @Composable () -> Unit get() = _lambdaNeg526854170
    internal val `lambda$_698635100`: @Composable () -> Unit get() = _lambdaNeg698635100
    internal val `lambda$_720015809`: @Composable () -> Unit get() = _lambdaNeg720015809
    internal val `lambda$_722139122`: @Composable () -> Unit get() = _lambdaNeg722139122
    internal val `lambda$_776625371`: @Composable () -> Unit get() = _lambdaNeg776625371
    internal val `lambda$_788485099`: @Composable () -> Unit get() = _lambdaNeg788485099
    internal val `lambda$_854615642`: @Composable () -> Unit get() = _lambdaNeg854615642
    internal val `lambda$_880889482`: @Composable RowScope.() -> Unit get() = _lambdaNeg880889482
    internal val `lambda$_884004120`: @Composable () -> Unit get() = _lambdaNeg884004120
    internal val `lambda$_932605913`: @Composable () -> Unit get() = _lambdaNeg932605913
    internal val `lambda$_940110477`: @Composable RowScope.() -> Unit get() = _lambdaNeg940110477
    internal val `lambda$_944465641`: @Composable () -> Unit get() = _lambdaNeg944465641
    internal val `lambda$_954743380`: @Composable RowScope.() -> Unit get() = _lambdaNeg954743380
    internal val `lambda$1019499489`: @Composable () -> Unit get() = _lambda1019499489
    internal val `lambda$103492693`: @Composable RowScope.() -> Unit get() = _lambda103492693
    internal val `lambda$1036243778`: @Composable () -> Unit get() = _lambda1036243778
    internal val `lambda$1051689069`: @Composable ColumnScope.() -> Unit get() = _lambda1051689069
    internal val `lambda$1114691769`: @Composable RowScope.() -> Unit get() = _lambda1114691769
    internal val `lambda$1117941343`: @Composable () -> Unit get() = _lambda1117941343
    internal val `lambda$1343907240`: @Composable RowScope.() -> Unit get() = _lambda1343907240
    internal val `lambda$1353039522`: @Composable () -> Unit get() = _lambda1353039522
    internal val `lambda$1408715689`: @Composable RowScope.() -> Unit get() = _lambda1408715689
    internal val `lambda$1427623937`: @Composable () -> Unit get() = _lambda1427623937
    internal val `lambda$1512746912`: @Composable RowScope.() -> Unit get() = _lambda1512746912
    internal val `lambda$1513640825`: @Composable () -> Unit get() = _lambda1513640825
    internal val `lambda$1673981061`: @Composable RowScope.() -> Unit get() = _lambda1673981061
    internal val `lambda$1686008271`: @Composable RowScope.() -> Unit get() = _lambda1686008271
    internal val `lambda$1692734351`: @Composable () -> Unit get() = _lambda1692734351
    internal val `lambda$1695451063`: @Composable () -> Unit get() = _lambda1695451063
    internal val `lambda$1765720590`: @Composable () -> Unit get() = _lambda1765720590
    internal val `lambda$1831633145`: @Composable () -> Unit get() = _lambda1831633145
    internal val `lambda$1895115663`: @Composable () -> Unit get() = _lambda1895115663
    internal val `lambda$1908734753`: @Composable RowScope.() -> Unit get() = _lambda1908734753
    internal val `lambda$2090950744`: @Composable () -> Unit get() = _lambda2090950744
    internal val `lambda$2096618637`: @Composable RowScope.() -> Unit get() = _lambda2096618637
    internal val `lambda$2129969994`: @Composable () -> Unit get() = _lambda2129969994
    internal val `lambda$2146536486`: @Composable RowScope.() -> Unit get() = _lambda2146536486
    internal val `lambda$307373020`: @Composable RowScope.() -> Unit get() = _lambda307373020
    internal val `lambda$373019323`: @Composable RowScope.() -> Unit get() = _lambda373019323
    internal val `lambda$439749225`: @Composable RowScope.() -> Unit get() = _lambda439749225
    internal val `lambda$530647448`: @Composable () -> Unit get() = _lambda530647448
    internal val `lambda$542377205`: @Composable () -> Unit get() = _lambda542377205
    internal val `lambda$598724410`: @Composable () -> Unit get() = _lambda598724410
    internal val `lambda$687580672`: @Composable RowScope.() -> Unit get() = _lambda687580672
    internal val `lambda$849042032`: @Composable RowScope.() -> Unit get() = _lambda849042032
    internal val `lambda$895590683`: @Composable RowScope.() -> Unit get() = _lambda895590683
    internal val `lambda$94718199`: @Composable RowScope.() -> Unit get() = _lambda94718199
    internal val `lambda$953606649`: @Composable RowScope.() -> Unit get() = _lambda953606649
    internal val `lambda$959868077`: @Composable () -> Unit get() = _lambda959868077
    internal val `lambda$975975702`: @Composable () -> Unit get() = _lambda975975702
    internal val `lambda$995868398`: @Composable RowScope.() -> Unit get() = _lambda995868398
}
