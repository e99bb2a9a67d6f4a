/*
 * A HomeModule carrying a Promo; HomeModuleDeserializer builds it for "promo".
 */
package com.elmerio.faceswap.videoeditor.reface

class HomeModulePromo(type: String, id: Long, content: Promo) : HomeModule<Promo>(type, id, content)
