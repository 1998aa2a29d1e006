package com.obrinex.app

import org.junit.Assert.assertEquals
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun launchShowsSignInAndRefusesEmptyFields() {
        shows("Sign in with your Obrinex account")
        click("Sign in")
        shows("Please enter your email and password.")
    }

    @Test fun rightPasswordOpensHome() {
        val a = Stub.account()
        signIn(a)
        shows("Online")
        assertEquals(a.email, Live.session?.email)
    }
}
