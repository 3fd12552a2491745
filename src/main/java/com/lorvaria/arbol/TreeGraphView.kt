/*
 * Draws a family tree as a pannable, zoomable view with a fixed dot grid, coloured wires between
 * people and one card per person near the screen, plus a legend that repeats the wire styles.
 * FamilyTreeGraph keeps the pan offset as its own state and takes zoom from the caller. A fit
 * effect and a gesture handler both get that offset state: they write the pan and report zoom
 * through onZoom. Every layout position is in dp and becomes a screen pixel as dp × density × zoom
 * + offset, so wires, culling and card placement must all use this formula to stay aligned.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Renders the layout in graph with the given zoom. Only people in hasParents or hasChildren get
 * branch toggles. The hidden sets decide whether each toggle shows as collapsed, and the count
 * maps feed its badge. Clicks on cards and toggles only pass the person id back to the caller.
 */
@Composable
fun FamilyTreeGraph(
    people: List<Person>,
    account: String,
    graph: FamilyGraph.Layout,
    enabled: Boolean,
    zoom: Float,
    onZoom: (Float) -> Unit,
    centerId: String,
    onPerson: (String) -> Unit,
    fitRequest: Int = 0,
    modifier: Modifier = Modifier,
    hasParents: Set<String> = emptySet(),
    hasChildren: Set<String> = emptySet(),
    hiddenAncestors: Set<String> = emptySet(),
    hiddenDescendants: Set<String> = emptySet(),
    ancestorCounts: Map<String, Int> = emptyMap(),
    descendantCounts: Map<String, Int> = emptyMap(),
    onToggleAncestors: (String) -> Unit = {},
    onToggleDescendants: (String) -> Unit = {}
) {
    // If ids repeat, associateBy keeps the last person. A layout node whose id is not in this map
    // gets no card.
    val byId = remember(people) { people.associateBy(Person::id) }
    // These tints are repeated as literals in TreeLegend, so changing one here needs the same
    // change there.
    val marriageTint = Color(0xFF1565C0)
    val separationTint = Color(0xFFBD6E33)
    val adoptionTint = Color(0xFF287BAD)
    val lineTint = Color(0xFF24724B)
    // Unscaled card size in dp. Zoom is applied later by the graphicsLayer, not by this size.
    val cardWidth = FamilyGraph.CARD_W.dp
    val cardHeight = FamilyGraph.CARD_H.dp
    val density = LocalDensity.current
    // rememberUpdatedState returns the same State object on every recomposition, so the gesture
    // can read the latest zoom and onZoom without being rebuilt.
    val currentZoom = rememberUpdatedState(zoom)
    val currentOnZoom = rememberUpdatedState(onZoom)
    // The screen position of the layout origin, in pixels. It starts at zero until the fit effect
    // or the gesture writes it. It is read during composition, drawing and placement, so every
    // write updates all three.
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Holds the fitRequest value from the first composition. Recomposition does not reset it, and
    // it is handed to the fit effect together with the current request.
    val previousFitRequest = remember { mutableIntStateOf(fitRequest) }

    // clipToBounds stops cards and wires that are partly off screen from drawing outside this
    // view.
    BoxWithConstraints(modifier.fillMaxSize().clipToBounds()) {
        // Viewport size in pixels, taken from the incoming constraints. A change in either value
        // relaunches the fit effect below.
        val viewportWidth = with(density) { maxWidth.toPx() }
        val viewportHeight = with(density) { maxHeight.toPx() }
        // The whole layout's extent, converted with the same dp-to-pixel step as the node
        // positions.
        val graphWidth = with(density) { graph.width.dp.toPx() }
        val graphHeight = with(density) { graph.height.dp.toPx() }
        // Relaunches when the layout, centre person, viewport size or fit request changes, but
        // not on zoom. It gets the onZoom captured at launch, not currentOnZoom.
        LaunchedEffect(graph, centerId, viewportWidth, viewportHeight, fitRequest) {
            familyTreeFitEffect(fitRequest, viewportWidth, graphWidth, viewportHeight, graphHeight, onZoom, graph, density, previousFitRequest, centerId, offset)
        }
        // Only cards within 90px of the viewport are composed.
        val visibleNodes = graph.nodes.filter { node ->
            val left = with(density) { node.x.dp.toPx() } * zoom + offset.value.x
            // Example: with a card 156px wide after zoom, a node at left = -200 is kept, because
            // its right edge at -44 is within the 90px margin; one at left = -250 is culled.
            val top = with(density) { node.y.dp.toPx() } * zoom + offset.value.y
            left < viewportWidth + 90f && left + with(density) { cardWidth.toPx() } * zoom > -90f &&
                top < viewportHeight + 90f && top + with(density) { cardHeight.toPx() } * zoom > -90f
        }
        // Both keys are State objects whose identity never changes, so the gesture is built once
        // and keeps the same offset state that the drawing reads.
        val gesture = remember(currentZoom, currentOnZoom) { familyTreeGesture(currentZoom, offset, currentOnZoom) }
        // The pointer handler is keyed on graph and gesture, so it restarts when a new layout
        // arrives.
        Box(
            Modifier.fillMaxSize()
                .pointerInput(graph, gesture)
        ) {
            // The dot grid is in screen space and ignores offset and zoom, so it stays still while
            // the tree pans. Example: a 1080px wide view at 2.625 density has a 99.75px step,
            // giving dot columns at 12, 111.75 and so on, 11 columns in all.
            Canvas(Modifier.fillMaxSize()) {
                val gridStep = 38.dp.toPx()
                var x = 12f
                while (x < size.width) {
                    var y = 12f
                    while (y < size.height) {
                        drawCircle(Color(0xFFE0E9E1), 1.15.dp.toPx(), Offset(x, y))
                        y += gridStep
                    }
                    x += gridStep
                }
            }
            Canvas(Modifier.fillMaxSize()) {
                // Wires are drawn after the grid and before the cards, so cards cover wire ends. A
                // wire with fewer than two points is skipped.
                graph.wires.forEach { wire ->
                    if (wire.points.size >= 2) {
                        // Each point uses the same mapping as the cards. Example: point (100, 50)
                        // dp at density 2, zoom 1.5 and offset (20, −10) lands at (320, 140) px.
                        val path = Path().apply {
                            moveTo(
                                wire.points[0].x.dp.toPx() * zoom + offset.value.x,
                                wire.points[0].y.dp.toPx() * zoom + offset.value.y
                            )
                            wire.points.drop(1).forEach {
                                lineTo(it.x.dp.toPx() * zoom + offset.value.x, it.y.dp.toPx() * zoom + offset.value.y)
                            }
                        }
                        // Any kind not listed here, including parent–child, falls back to
                        // lineTint.
                        val color = when (wire.kind) {
                            "COUPLE" -> marriageTint
                            "SEPARATED" -> separationTint
                            "ADOPTION" -> adoptionTint
                            else -> lineTint
                        }
                        // Unconfirmed is checked first, so an unconfirmed separated wire gets the
                        // short dash but keeps the separation colour. Dash lengths and stroke
                        // width are multiplied by zoom, so the pattern scales with the cards.
                        val effect = if (!wire.confirmed) {
                            PathEffect.dashPathEffect(floatArrayOf(3f * zoom, 5f * zoom))
                        } else if (wire.kind == "SEPARATED") {
                            PathEffect.dashPathEffect(floatArrayOf(13f * zoom, 7f * zoom))
                        } else {
                            null
                        }
                        drawPath(
                            path,
                            color,
                            style = Stroke(width = 2.7.dp.toPx() * zoom, pathEffect = effect)
                        )
                    }
                }
            }
            // Only culled nodes are composed. Each one becomes a fixed-size box that is moved and
            // scaled to its zoomed place.
            visibleNodes.forEach { node ->
                val person = byId[node.id] ?: return@forEach
                // The node's x and y position in pixels, before zoom.
                val nodeX = with(density) { node.x.dp.toPx() }
                val nodeY = with(density) { node.y.dp.toPx() }
                // The centre person gets a tinted background, a thicker dark border and a bold
                // title.
                val isCenter = person.id == centerId
                Box(
                    Modifier
                        .offset {
                            // The offset is rounded to whole pixels. Because it is computed inside
                            // the offset lambda, it is read at placement time.
                            IntOffset(
                                (nodeX * zoom + offset.value.x).roundToInt(),
                                (nodeY * zoom + offset.value.y).roundToInt()
                            )
                        }
                        .width(cardWidth)
                        .height(cardHeight)
                        .graphicsLayer {
                            // The box is laid out at the unscaled card size and then scaled around
                            // its top-left corner. This keeps that corner on the computed offset
                            // where the wires expect it. Example: at zoom 0.5, a 120dp wide card
                            // draws 60dp wide from the same point.
                            transformOrigin = TransformOrigin(0f, 0f)
                            scaleX = zoom
                            scaleY = zoom
                        }
                ) {
                    Card(
                        onClick = { onPerson(person.id) },
                        Modifier.fillMaxSize(),
                        shape = RoundedCornerShape(15.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (isCenter) Color(0xFFE5F3E8) else Color.White
                        ),
                        elevation = CardDefaults.cardElevation(4.dp),
                        border = BorderStroke(if (isCenter) 2.dp else 1.dp, if (isCenter) Color(0xFF23734C) else Color(0xFFD1DED5))
                    ) {
                        // After the 5dp padding, the card height is split 65:25:10 between
                        // portrait, title and caption.
                        Column(
                            Modifier.fillMaxSize().padding(5.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            // The clip rounds the portrait area. TreePortrait applies the same
                            // 10dp rounding again to its own content.
                            Box(
                                Modifier.fillMaxWidth().weight(65f).clip(RoundedCornerShape(10.dp))
                            ) { TreePortrait(person, account, Modifier.fillMaxSize()) }
                            Box(
                                Modifier.fillMaxWidth().weight(25f),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    TreeCardAge.title(person),
                                    color = Color(0xFF20352A),
                                    fontSize = 15.sp,
                                    lineHeight = 18.sp,
                                    fontWeight = if (isCenter) FontWeight.Bold else FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            Box(
                                Modifier.fillMaxWidth().weight(10f),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    TreeCardAge.caption(person),
                                    color = Color(0xFF435A4A),
                                    fontSize = 13.sp,
                                    lineHeight = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                    // The ancestor toggle sits top-right. A count is passed only while the branch
                    // is collapsed. A person missing from ancestorCounts gets 0, so no badge
                    // appears.
                    if (person.id in hasParents) {
                        val collapsed = person.id in hiddenAncestors
                        val label = (if (collapsed) "Mostrar" else "Ocultar") + " ascendientes de ${person.fullName}"
                        BranchToggle(
                            Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 4.dp),
                            collapsed,
                            true,
                            label,
                            if (collapsed) ancestorCounts[person.id] ?: 0 else 0
                        ) { onToggleAncestors(person.id) }
                    }
                    // The descendant toggle sits bottom-right and follows the same collapsed and
                    // count rules as the ancestor toggle.
                    if (person.id in hasChildren) {
                        val collapsed = person.id in hiddenDescendants
                        val label = (if (collapsed) "Mostrar" else "Ocultar") + " descendientes de ${person.fullName}"
                        BranchToggle(
                            Modifier.align(Alignment.BottomEnd).padding(end = 4.dp, bottom = 3.dp),
                            collapsed,
                            false,
                            label,
                            if (collapsed) descendantCounts[person.id] ?: 0 else 0
                        ) { onToggleDescendants(person.id) }
                    }
                }
            }
        }
    }
}

/**
 * A round ± button with an optional hidden-count badge under it, aligned to the end edge.
 */
@Composable
private fun BranchToggle(
    modifier: Modifier,
    collapsed: Boolean,
    ancestors: Boolean,
    description: String,
    hiddenCount: Int,
    onClick: () -> Unit
) {
    // Ancestor toggles use the same blue as couple wires, and descendant toggles use a green. The
    // legend text describes this.
    val color = if (ancestors) Color(0xFF1565C0) else Color(0xFF196C4B)
    Column(
        modifier,
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Collapsed shows a filled circle with a white "+", expanded shows a white circle with a
        // coloured "−". The semantics description gives the button a spoken label.
        Surface(
            onClick = onClick,
            Modifier.size(32.dp).semantics { contentDescription = description },
            shape = CircleShape,
            color = if (collapsed) color else Color.White,
            shadowElevation = 2.dp,
            border = BorderStroke(1.6.dp, color)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    if (collapsed) "+" else "−",
                    color = if (collapsed) Color.White else color,
                    fontSize = 23.sp,
                    lineHeight = 23.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The badge appears only while collapsed and only with a positive count. A count of zero
        // hides it.
        if (collapsed && hiddenCount > 0) {
            Surface(
                shape = RoundedCornerShape(7.dp),
                color = color
            ) {
                Text(
                    "$hiddenCount ocultos",
                    Modifier.padding(horizontal = 3.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 9.sp
                )
            }
        }
    }
}

/**
 * Shows the person's photo, cropped to fill, or their initials when there is none.
 */
@Composable
private fun TreePortrait(person: Person, account: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Photos.load runs inside remember during composition and runs again only when the photo name
    // or account changes. A blank photo name skips loading.
    val image = remember(person.photo, account) {
        if (person.photo.isNotBlank()) Photos.load(context, account, person.photo) else null
    }
    // A null result, whether from a blank name or from the load itself, falls through to the
    // initials placeholder.
    if (image != null) {
        Image(
            image.asImageBitmap(),
            "Foto de ${person.fullName}",
            modifier.clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop
        )
    } else {
        Box(
            modifier.background(Color(0xFFD9EDE0), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The initials are up to the first two characters of firstName, uppercased. A
            // one-letter name shows one letter, and an empty name shows empty text.
            Text(
                person.firstName.take(2).uppercase(),
                color = Color(0xFF2B7552),
                fontSize = 29.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Lists every wire style and its colour, wrapping onto new rows, then a note that tells the blue
 * and green branch toggles apart.
 */
@Composable
fun TreeLegend() {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        LegendSample("Padres e hijos", Color(0xFF24724B))
        LegendSample("Adopción", Color(0xFF287BAD))
        LegendSample("Pareja", Color(0xFF1565C0))
        LegendSample("Separados", Color(0xFFBD6E33), separated = true)
        // This uses the parent–child green with the short dash, although in the graph an
        // unconfirmed wire keeps the colour of its own kind.
        LegendSample("Por confirmar", Color(0xFF24724B), unconfirmed = true)
        Text("Botón azul ±: ascendientes · botón verde ±: descendientes", style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Draws a short sample line and its label.
 */
@Composable
private fun LegendSample(
    label: String,
    color: Color,
    separated: Boolean = false,
    unconfirmed: Boolean = false
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Canvas(Modifier.width(22.dp).height(9.dp)) {
            // Dash lengths here are fixed pixels, not scaled by zoom. Unconfirmed wins over
            // separated, the same order as in the graph.
            val dash = when {
                unconfirmed -> floatArrayOf(3f, 5f)
                separated -> floatArrayOf(12f, 6f)
                else -> null
            }
            drawLine(
                color,
                Offset(0f, size.height / 2f),
                Offset(size.width, size.height / 2f),
                2.dp.toPx(),
                pathEffect = dash?.let(PathEffect::dashPathEffect)
            )
        }
        Text(label, style = MaterialTheme.typography.labelSmall)
    }
}
