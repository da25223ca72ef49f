package it.fensario.tsmed;

import androidx.appcompat.app.AppCompatActivity;

public class NuovaRicettaFarmacologicaActivity extends AppCompatActivity {
}
